#!/bin/sh
# What Maven can't do: puts the classes of the AndroidX AARs (android-libs.txt) in target/classes and
# compiles the resources with Debian's aapt into target/resources.ap_, the APK that Robolectric reads.
set -e
cd "$(dirname "$0")"
T=target; A=$T/libs
command -v aapt >/dev/null || { apt-get update -q && apt-get install -y -q aapt android-framework-res; }
if [ ! -f $A/done ]; then
mkdir -p $A $T/classes $T/gen
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  while read g a v t; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < android-libs.txt
  echo '</dependencies></project>'; } > $A/pom.xml
mvn -q -f $A/pom.xml dependency:copy-dependencies -DoutputDirectory=.
for f in $A/*.jar; do unzip -qo $f -d $T/classes; done
for f in $A/*.aar; do
  d=${f%.aar}; unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
done
find $A -path '*/res/*.xml' | xargs sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d'
touch $A/done
fi
[ -z "$(find src/main/res src/main/AndroidManifest.xml -newer $T/resources.ap_ 2>&1)" ] && exit 0
RES= PKGS=
for d in $A/*/; do
  [ -d $d/res ] && RES="$RES -S $d/res"
  [ -s $d/R.txt ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
sed '/dataExtractionRules/d' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
PKGS=${PKGS#:}
aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/gen \
  --custom-package ${PKGS%%:*} --extra-packages ${PKGS#*:}
sed -i 's/\( *public static final int ColorStateListItem_\)lStar = \(.*\)/&\n\1android_lStar = \2/' $T/gen/androidx/core/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)

/*
 * Renders the launched screen offscreen: Robolectric runs MainActivity through its lifecycle,
 * settle drains the main looper, and native graphics mode lets the decor view draw real pixels
 * into a bitmap.
 */
package id.web.xzm.gardadipa

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app as Android would and saves what the screen shows: `mvn test -Dtest=Launch`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        settle()
        // The bitmap takes the decor view's laid-out size, so layout must have run before this
        // line.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

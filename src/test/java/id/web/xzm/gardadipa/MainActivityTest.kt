/*
 * Drives MainActivity under Robolectric and checks what its Compose UI shows as the embedded
 * WebView reports page events. Each test gets a freshly set-up activity and reaches the WebView's
 * clients and the "Android" JavaScript interface through its shadow. It calls their callbacks by
 * hand, then settles the main looper before finding semantics nodes by their visible text. The
 * download tests serve a temporary folder over loopback HTTP.
 */
package id.web.xzm.gardadipa

import android.content.Intent
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * JUnit makes a new instance for every test, so each test starts from a fresh activity. The
     * settle call lets the first composition and launch work finish before any node is read.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
    /**
     * The shadow records loaded URLs and reload calls and holds the clients the activity
     * installed, so tests can fire WebView callbacks directly.
     */
    private val web = shadowOf(activity.webView())

    /**
     * Throws if no node contains the label, and also when the node carries no Selected state,
     * since the value is read with get rather than getOrNull.
     */
    private fun selected(label: String) = activity.node(label)!!.config[SemanticsProperties.Selected]

    /**
     * WebResourceRequest is an interface, so a dynamic proxy fakes it. isForMainFrame answers
     * mainFrame, and every other call returns false.
     */
    private fun request(mainFrame: Boolean) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(WebResourceRequest::class.java)
    ) { _, method, _ -> method.name == "isForMainFrame" && mainFrame } as WebResourceRequest

    private fun loadError(mainFrame: Boolean) {
        // The error passed is a host-lookup failure; the settle that follows lets the resulting
        // state change recompose.
        web.webViewClient.onReceivedError(activity.webView(), request(mainFrame), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        settle()
    }

    /**
     * Calls showUpdate the way page script would, with a title, a message, an optional download
     * URL and a button label. The cast holds only because the activity registers itself under
     * "Android".
     */
    private fun showUpdate(downloadUrl: String?) {
        (web.getJavascriptInterface("Android") as MainActivity)
            .showUpdate("Versi baru", "Versi 2.0 sudah tersedia.", downloadUrl, "Perbarui")
        settle()
    }

    @Test
    fun launchShowsSplashOverHomePageWithBerandaSelected() {
        assertNotNull(activity.node("GARDADIPA"))
        assertEquals("$SITE/beranda", web.lastLoadedUrl)
        assertTrue(selected("Beranda"))
    }

    @Test
    fun tabLoadsItsPageAndBecomesSelected() {
        activity.click("Berita")
        assertEquals("$SITE/berita", web.lastLoadedUrl)
        assertTrue(selected("Berita"))
        assertFalse(selected("Beranda"))
    }

    @Test
    fun progressShowsWhileLoadingAndFinishedPageEndsSplash() {
        web.webViewClient.onPageStarted(activity.webView(), "$SITE/beranda", null)
        web.webChromeClient.onProgressChanged(activity.webView(), 45)
        settle()
        val bar = activity.nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) }
        // A progress of 45 shows as 0.45, and exactly one progress bar is present.
        assertEquals(listOf(0.45f), bar.map { it.current })
        web.webViewClient.onPageFinished(activity.webView(), "$SITE/beranda")
        settle()
        // After onPageFinished no node keeps progress range info, and the GARDADIPA splash is
        // gone.
        assertTrue(activity.nodes().none { SemanticsProperties.ProgressBarRangeInfo in it.config })
        assertNull(activity.node("GARDADIPA"))
    }

    @Test
    fun mainFrameErrorShowsOfflineScreenAndRetryReloads() {
        // An error on a subresource must leave the offline screen hidden; only a main-frame error
        // shows it.
        loadError(mainFrame = false)
        assertNull(activity.node("Tidak dapat terhubung"))
        loadError(mainFrame = true)
        assertNotNull(activity.node("Tidak dapat terhubung"))
        activity.click("Ulangi")
        assertNull(activity.node("Tidak dapat terhubung"))
        // Retry hides the offline text and reloads exactly once.
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun updateNoticeWithoutUrlClosesOnItsButton() {
        showUpdate(null)
        assertNotNull(activity.node("Versi baru"))
        assertNotNull(activity.node("Versi 2.0 sudah tersedia."))
        // With a null URL no Browser choice appears, and the button only closes the notice.
        assertNull(activity.node("Browser"))
        activity.click("Perbarui")
        assertNull(activity.node("Versi baru"))
    }

    @Test
    fun inAppUpdateDownloadsApkAndOpensInstaller() {
        // The 100,000 bytes cycle through every byte value, so truncation or reordering in the
        // download would fail the comparison.
        val apk = ByteArray(100_000) { it.toByte() }
        folder.newFile("gardadipa.apk").writeBytes(apk)
        // The download runs on a background thread, so the server stays open until the installer
        // intent appears. settleUntil polls for it for up to about five seconds.
        SiteServer(folder.root).use { server ->
            showUpdate("${server.url}/gardadipa.apk")
            activity.click("Perbarui")
            settleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK is handed over through the app's FileProvider with read permission. Its bytes
        // must match what the server sent, and the notice closes afterwards.
        assertEquals("id.web.xzm.gardadipa.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, activity.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
        assertNull(activity.node("Versi baru"))
    }

    @Test
    fun failedDownloadSaysSoAndOffersTheButtonAgain() {
        SiteServer(folder.root).use { server ->
            showUpdate("${server.url}/missing.apk")
            activity.click("Perbarui")
            settleUntil { activity.node("Unduhan gagal") != null }
        }
        assertNotNull(activity.node("Perbarui"))
    }
}

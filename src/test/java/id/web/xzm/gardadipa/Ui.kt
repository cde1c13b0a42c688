package id.web.xzm.gardadipa

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Runs what the main thread has queued, frames and animations included. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

/** Settles until [done], while a background thread does its part. */
fun settleUntil(done: () -> Boolean) {
    repeat(100) {
        settle()
        if (done()) return
        Thread.sleep(50)
    }
    fail("timed out")
}

private fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.children?.flatMap { views(it) }?.toList() ?: emptyList())

private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

fun Activity.webView() = views(window.decorView).filterIsInstance<WebView>().single()

/** The Compose nodes of the activity and of its dialog while that shows, merged as a user sees them. */
fun Activity.nodes(): List<SemanticsNode> =
    listOfNotNull(window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        .flatMap { views(it) }.filterIsInstance<ViewRootForTest>()
        .flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }

fun Activity.node(text: String) =
    nodes().firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { text in it.text } == true }

fun Activity.click(text: String) {
    node(text)!!.config[SemanticsActions.OnClick].action!!()
    settle()
}

/*
 * Shows a website in a full-screen WebView above a bottom tab bar, with a splash overlay, an
 * offline screen and an update dialog that the page opens. MainActivity keeps all screen state in
 * Compose state fields. WebView callbacks, the JavaScript bridge and the download thread write
 * those fields, and GardaDipaScreen only reads them and reports taps back through lambdas. A tab
 * tap sets activeRoute and loads SITE/route. The page can call showUpdate to open the dialog;
 * starting the update downloads an APK on a background thread, posts progress back through
 * runOnUiThread, and then hands the file to the package installer. The webView field is assigned
 * only when the AndroidView factory calls createWebView, so the tab and retry lambdas depend on
 * that having run first.
 */
package id.web.xzm.gardadipa

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material.icons.rounded.AccountBox
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** The site that the WebView shows: each tab is the page `<SITE>/<route>`. */
const val SITE = "https://gardadipa.xzm.web.id"

class MainActivity : ComponentActivity() {
    /**
     * Each field is Compose state, so writing it recomposes GardaDipaScreen through the setContent
     * lambda that reads it. Writes from the bridge or the download thread are posted with
     * runOnUiThread.
     */
    private var isLoading by mutableStateOf(false)
    /**
     * Starts true and only onPageFinished sets it false; nothing sets it back, so the splash
     * appears once per activity instance.
     */
    private var showSplash by mutableStateOf(true)
    /**
     * Holds the WebView's latest reported progress, 0 to 100, and is shown only while isLoading is
     * true.
     */
    private var loadProgress by mutableIntStateOf(0)
    /**
     * Set only for main-frame load errors and cleared only by the retry lambda.
     */
    private var hasError by mutableStateOf(false)
    /**
     * Starts at "beranda", matching the first URL createWebView loads. It changes only on tab
     * taps, so links followed inside the page leave the highlighted tab unchanged.
     */
    private var activeRoute by mutableStateOf("beranda")
    /**
     * Null means no dialog. Otherwise it carries the text, the optional download URL and the
     * download progress the dialog shows.
     */
    private var updateDialog by mutableStateOf<UpdateDialogState?>(null)
    /**
     * Assigned inside createWebView. Using it before the AndroidView factory has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // The state values are read inside the setContent lambda, so any change to them
            // recomposes the screen with the new values.
            GardaDipaScreen(
                isLoading = isLoading,
                showSplash = showSplash,
                loadProgress = loadProgress,
                hasError = hasError,
                activeRoute = activeRoute,
                updateDialog = updateDialog,
                onSelectTab = { route ->
                    activeRoute = route
                    webView.loadUrl("$SITE/$route")
                },
                onDismissUpdate = { updateDialog = null },
                onStartInAppUpdate = ::startInAppUpdate,
                onRetry = {
                    hasError = false
                    webView.reload()
                },
                onCreateWebView = ::createWebView
            )
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView() = WebView(this).also { view ->
        webView = view
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // The top progress bar needs both this flag and a progress value strictly between
                // 0 and 100.
                isLoading = true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                isLoading = false
                // Hides the splash after the first page finishes. Later pages set it again with no
                // visible effect.
                showSplash = false
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only failures of the page itself raise the offline screen. A failed image or
                // script leaves the page showing.
                if (request.isForMainFrame) hasError = true
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                loadProgress = newProgress
            }
        }
        view.addJavascriptInterface(this, "Android")
        view.loadUrl("$SITE/beranda")
    }

    /** Called by the site's page as `Android.showUpdate(...)`; downloadUrl may be null. */
    @JavascriptInterface
    fun showUpdate(title: String, message: String, downloadUrl: String?, primaryLabel: String) {
        // Bridge methods run on a WebView background thread, not the main thread, so the state
        // write is posted to the UI thread.
        runOnUiThread { updateDialog = UpdateDialogState(title, message, downloadUrl, primaryLabel) }
    }

    /** Downloads the APK into the cache folder that @xml/file_paths shares, then opens the installer. */
    private fun startInAppUpdate(url: String) {
        // Returns if the dialog was already dismissed. The captured value is also the snapshot
        // restored if the download fails.
        val dialog = updateDialog ?: return
        // While isDownloading is true, both dialog buttons are hidden, so the download cannot be
        // started twice from the dialog.
        updateDialog = dialog.copy(isDownloading = true, downloadStatus = "Mengunduh… 0%")
        thread {
            // A fixed name in cacheDir, so each download overwrites the previous APK. The file
            // lives under the cache folder that the FileProvider shares.
            val apk = File(cacheDir, "update.apk")
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                // Any status other than 200 is raised as an IOException, so it goes to the same
                // failure path as a network error.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${connection.responseCode}")
                // contentLengthLong is -1 when the server sends no length. In that case the
                // percentage stays 0 and the length check after the loop is skipped.
                val total = connection.contentLengthLong
                var read = 0L
                connection.inputStream.use { input ->
                    apk.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var count = input.read(buffer)
                        while (count >= 0) {
                            output.write(buffer, 0, count)
                            read += count
                            // The multiplication is done in Long before dividing. For example,
                            // read 500000 of total 2000000 gives 500000*100/2000000 = 25.
                            val percent = if (total > 0) (read * 100 / total).toInt() else 0
                            runOnUiThread {
                                // Posts one update per buffer read. It copies whatever dialog is
                                // current, so if the user dismissed it meanwhile it stays null
                                // while the download continues.
                                updateDialog = updateDialog?.copy(downloadProgress = percent, downloadStatus = "Mengunduh… $percent%")
                            }
                            count = input.read(buffer)
                        }
                    }
                }
                // A stream that ends early without throwing is turned into an IOException here, so
                // a truncated APK never reaches the installer.
                if (total > 0 && read != total) throw IOException("Download ended at $read of $total bytes")
                runOnUiThread {
                    // Closes the dialog before the installer opens. This also applies if it had
                    // already been dismissed mid-download.
                    updateDialog = null
                    // getUriForFile looks up the provider registered under this authority, and it
                    // throws if the file is outside the paths that provider shares.
                    val uri = FileProvider.getUriForFile(this, "id.web.xzm.gardadipa.fileprovider", apk)
                    // The read grant lets the installer open the content URI. Without it, the
                    // installer could not read a file in this app's private cache.
                    startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    )
                }
            } catch (e: IOException) {
                // Restores the snapshot taken before the download, whose isDownloading is false,
                // so the buttons reappear for another try with a failure message in place of the
                // original text.
                runOnUiThread { updateDialog = dialog.copy(message = "Unduhan gagal. Periksa koneksi lalu coba lagi.") }
            }
        }
    }
}

/**
 * Stateless: it draws only from its parameters and sends every user action back through the
 * callbacks.
 */
@Composable
private fun GardaDipaScreen(
    isLoading: Boolean,
    showSplash: Boolean,
    loadProgress: Int,
    hasError: Boolean,
    activeRoute: String,
    updateDialog: UpdateDialogState?,
    onSelectTab: (String) -> Unit,
    onDismissUpdate: () -> Unit,
    onStartInAppUpdate: (String) -> Unit,
    onRetry: () -> Unit,
    onCreateWebView: () -> WebView
) {
    // The host View is needed to play haptic feedback on tab taps.
    val view = LocalView.current
    // The beranda tab uses a dark bar palette and every other tab a light one. Each colour below
    // picks between the two on this flag.
    val isDarkNav = activeRoute == "beranda"
    val navContainerColor = if (isDarkNav) Color(0xFF0F172A) else Color.White
    val navBorderColor = if (isDarkNav) Color(0x22FFFFFF) else Color(0xFFE2E8F0)
    val activeColor = Color(if (isDarkNav) 0xFF2DD4BF else 0xFF0F766E)
    val inactiveColor = Color(if (isDarkNav) 0xFF94A3B8 else 0xFF64748B)
    val indicatorColor = Color(if (isDarkNav) 0x242DD4BF else 0x1A0F766E)
    // Each route string is both the URL path loaded for that tab and the value compared with
    // activeRoute to mark it selected.
    val tabs = listOf(
        NavTabItem("beranda", "Beranda", Icons.Rounded.Home),
        NavTabItem("berita", "Berita", Icons.Rounded.Star),
        NavTabItem("galeri", "Galeri", Icons.Rounded.AccountBox),
        NavTabItem("program", "Program", Icons.Rounded.DateRange),
        NavTabItem("keuangan", "Keuangan", Icons.AutoMirrored.Rounded.List),
        NavTabItem("obrolan", "Obrolan", Icons.Rounded.Email)
    )

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B0F17))
            .windowInsetsPadding(WindowInsets.statusBars),
        bottomBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(navContainerColor),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                HorizontalDivider(thickness = 1.dp, color = navBorderColor)
                NavigationBar(
                    containerColor = navContainerColor,
                    tonalElevation = 0.dp,
                    windowInsets = WindowInsets.navigationBars
                ) {
                    tabs.forEach { item ->
                        val selected = activeRoute == item.route
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                                onSelectTab(item.route)
                            },
                            icon = { Icon(item.icon, item.label, modifier = Modifier.size(20.dp)) },
                            label = {
                                Text(
                                    text = item.label,
                                    fontSize = 10.sp,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = activeColor,
                                selectedTextColor = activeColor,
                                indicatorColor = indicatorColor,
                                unselectedIconColor = inactiveColor,
                                unselectedTextColor = inactiveColor
                            )
                        )
                    }
                }
            }
        },
        containerColor = Color(0xFF0B0F17)
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // The factory runs only when the AndroidView enters composition, so recomposition
            // never rebuilds or reloads the WebView. There is no update block, so state changes do
            // not reach it.
            AndroidView(
                factory = { onCreateWebView() },
                modifier = Modifier.fillMaxSize()
            )

            // Progress bar tipis di atas WebView saat loading.
            if (isLoading && loadProgress in 1..99) {
                // Drawn only for progress 1 to 99. At 100 it disappears even if onPageFinished has
                // not yet cleared isLoading.
                LinearProgressIndicator(
                    progress = { loadProgress / 100f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .align(Alignment.TopCenter),
                    color = Color(0xFF14B8A6),
                    trackColor = Color(0x33FFFFFF)
                )
            }

            // Covers the WebView until the first page finishes. An error hides it at once, while a
            // normal finish fades it out.
            AnimatedVisibility(
                visible = showSplash && !hasError,
                exit = fadeOut()
            ) {
                SplashScreen()
            }

            // Drawn after the WebView and splash in the Box, so it covers both. Its button calls
            // onRetry, which clears the flag and reloads the current page.
            if (hasError) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFF0B0F17))
                        .padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = "GARDADIPA",
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = "Tidak dapat terhubung ke server.\nPeriksa koneksi internet Anda lalu coba lagi.",
                        color = Color(0xFFCBD5E1),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    Button(
                        onClick = onRetry,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White,
                            contentColor = Color(0xFF0F172A)
                        )
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Rounded.Refresh, contentDescription = "Ulangi")
                            Spacer(modifier = Modifier.size(8.dp))
                            Text("Ulangi")
                        }
                    }
                }
            }

            // updateDialog is a parameter, so the smart cast to non-null holds inside all the
            // dialog's slots below. A tap outside the dialog calls onDismissUpdate even during a
            // download.
            if (updateDialog != null) {
                AlertDialog(
                    onDismissRequest = onDismissUpdate,
                    title = { Text(updateDialog.title, fontWeight = FontWeight.Bold) },
                    text = {
                        Column {
                            Text(updateDialog.message)
                            // The bar and status line show only during a download and read the
                            // progress fields that startInAppUpdate updates for each buffer.
                            if (updateDialog.isDownloading) {
                                Spacer(modifier = Modifier.height(16.dp))
                                LinearProgressIndicator(
                                    progress = { updateDialog.downloadProgress / 100f },
                                    modifier = Modifier.fillMaxWidth().height(6.dp),
                                    color = Color(0xFF0F766E),
                                    trackColor = Color(0x220F766E)
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    updateDialog.downloadStatus,
                                    color = Color(0xFF0F766E),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    },
                    confirmButton = {
                        if (!updateDialog.isDownloading) {
                            // With a download URL, the primary button starts the in-app download.
                            // Without one, the same label just calls onDismissUpdate.
                            if (updateDialog.downloadUrl != null) {
                                Button(
                                    onClick = { onStartInAppUpdate(updateDialog.downloadUrl) },
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color(0xFF0F766E)
                                    )
                                ) {
                                    Text(updateDialog.primaryLabel)
                                }
                            } else {
                                Button(
                                    onClick = onDismissUpdate
                                ) {
                                    Text(updateDialog.primaryLabel)
                                }
                            }
                        }
                    },
                    dismissButton = {
                        if (!updateDialog.isDownloading && updateDialog.downloadUrl != null) {
                            // This button appears only when a download URL exists and no download
                            // is running, and it calls onDismissUpdate.
                            TextButton(onClick = onDismissUpdate) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Rounded.Settings, contentDescription = null, modifier = Modifier.size(16.dp))
                                    Spacer(modifier = Modifier.size(6.dp))
                                    Text("Browser")
                                }
                            }
                        }
                    }
                )
            }
        }
    }
}

/** Shown over the WebView until the first page finishes; in the look of the offline screen. */
@Composable
private fun SplashScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B0F17)),
        contentAlignment = Alignment.Center
    ) {
        // It repeats the title styling of the offline screen, so the change from splash to error
        // screen keeps the same heading.
        Text(text = "GARDADIPA", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
    }
}

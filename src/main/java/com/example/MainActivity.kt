/*
 * Shows the site in a WebView inside a pull-to-refresh layout that fills a Compose Box, and stacks
 * overlays above it: a loading line, an offline panel with a retry button, a draggable button that
 * reopens the last saved reader page, and an update banner. The mutableState holders made in
 * onCreate are shared. The web view client and the chrome client receive them and write them, and
 * the composition reads them, so those writes recompose the overlays that depend on them. A
 * background thread checks for an update and posts its result back to the UI thread.
 */
package com.example

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.concurrent.thread
import kotlin.math.roundToInt

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        val currentUrlState = mutableStateOf("")
        // Read once at start, so a page saved in an earlier run is offered again; the elvis keeps
        // the state non-null.
        val lastSavedReaderPageState = mutableStateOf(prefs.getString("last_reader_page", "") ?: "")
        val isOfflineState = mutableStateOf(false)
        val isLoadingState = mutableStateOf(false)
        val loadingProgressState = mutableStateOf(0)
        // Drag offsets in pixels are handed to detectAppScreenDrag and read only inside the offset
        // lambda, which Compose runs at placement, so dragging moves the button without
        // recomposing.
        val offsetXState = mutableStateOf(0f)
        val offsetYState = mutableStateOf(0f)
        // Null hides the banner; otherwise it holds versionName, downloadUrl and releaseNotes in
        // that order, as destructured below.
        val updateState = mutableStateOf<List<String>?>(null)
        // Assigned in the AndroidView factory; the click handlers read it later, when the factory
        // has already run.
        lateinit var webView: WebView

        // Runs off the main thread because checkForUpdate blocks on the network; both callbacks
        // hop back with runOnUiThread before touching Compose state or showing a Toast.
        thread {
            checkForUpdate(
                BuildConfig.UPDATE_URL,
                { versionName, downloadUrl, releaseNotes ->
                    runOnUiThread { updateState.value = listOf(versionName, downloadUrl, releaseNotes) }
                },
                { runOnUiThread { Toast.makeText(this, "بررسی به‌روزرسانی انجام نشد", Toast.LENGTH_SHORT).show() } }
            )
        }

        setContent {
            val layoutDirection = LocalLayoutDirection.current
            val blue = Color(0xFF90CAF9)
            Box(Modifier.fillMaxSize()) {
                // The factory runs once, so the WebView, its clients and the first load of
                // SITE_URL are set up once; inside apply, the this passed to both clients is the
                // SwipeRefreshLayout.
                AndroidView({ context ->
                    SwipeRefreshLayout(context).apply {
                        webView = WebView(context)
                        webView.settings.javaScriptEnabled = true
                        webView.webViewClient = AppWebViewClient(
                            prefs, currentUrlState, lastSavedReaderPageState, isOfflineState, isLoadingState, this
                        )
                        webView.webChromeClient = AppWebChromeClient(this, loadingProgressState, isOfflineState, isLoadingState)
                        setOnRefreshListener { webView.reload() }
                        addView(webView)
                        webView.loadUrl(BuildConfig.SITE_URL)
                    }
                }, Modifier.fillMaxSize())
                // Reading the state here subscribes the composition, so progress 40 shows the line
                // with 40, and the line goes away when isLoadingState turns false.
                if (isLoadingState.value) {
                    BasicText("در حال بارگذاری ${loadingProgressState.value}٪", Modifier.fillMaxWidth().background(blue))
                }
                // Drawn after the WebView in the Box, so the white panel covers the page until
                // isOfflineState turns false.
                if (isOfflineState.value) {
                    Column(Modifier.fillMaxSize().background(Color.White).padding(32.dp)) {
                        BasicText("اتصال به اینترنت برقرار نیست")
                        BasicText("تلاش دوباره", Modifier.background(blue).clickable { webView.reload() }.padding(12.dp))
                    }
                }
                val lastSavedReaderPage = lastSavedReaderPageState.value
                // Shown only when a page was saved and it is not the one on screen: with
                // readerPage.php?page=12 saved, the site root shows the button and page 12 itself
                // hides it.
                if (lastSavedReaderPage.isNotEmpty() && lastSavedReaderPage != currentUrlState.value) {
                    // offset sits after the outer padding and before background and the input
                    // modifiers, so the colour, the tap area and the drag area all move with the
                    // finger.
                    BasicText(
                        "ادامه مطالعه",
                        Modifier.align(Alignment.BottomCenter).padding(32.dp)
                            .offset { IntOffset(offsetXState.value.roundToInt(), offsetYState.value.roundToInt()) }
                            .background(Color(0xFF80CBC4)).clickable { webView.loadUrl(lastSavedReaderPage) }
                            .pointerInput(layoutDirection) { detectAppScreenDrag(layoutDirection, offsetXState, offsetYState) }
                            .padding(12.dp)
                    )
                }
                updateState.value?.let { (versionName, downloadUrl, releaseNotes) ->
                    Column(Modifier.fillMaxWidth().background(Color(0xFFFFF59D)).padding(12.dp)) {
                        BasicText("نسخهٔ جدید $versionName")
                        BasicText(releaseNotes)
                        val download = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
                        BasicText("دانلود", Modifier.background(blue).clickable { startActivity(download) }.padding(12.dp))
                    }
                }
            }
        }
    }
}

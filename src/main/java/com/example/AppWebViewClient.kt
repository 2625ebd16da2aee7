/*
 * Handles page-level WebView events. Links that look like downloads go to an external browser.
 * Page start, page finish and main-frame errors update the shared URL, loading and offline states
 * and the refresh spinner. Reader page URLs are saved to preferences. CSS, JS and thumbnail GET
 * requests are served from a disk cache, where a timestamp file decides freshness. A stale copy is
 * used when the network fetch throws.
 */
package com.example

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class AppWebViewClient(
    private val prefs: SharedPreferences,
    private val currentUrlState: MutableState<String>,
    private val lastSavedReaderPageState: MutableState<String>,
    private val isOfflineState: MutableState<Boolean>,
    private val isLoadingState: MutableState<Boolean>,
    private val swipeRefreshLayout: SwipeRefreshLayout
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // Returning false when the request or its URL is missing lets the WebView load the link
        // itself.
        if (request == null) return false
        val url = request.url?.toString() ?: return false
        val lower = url.lowercase()
        // The extension checks test the end of the whole lowercased URL, so "file.pdf?x=1" matches
        // only if the URL also contains "/download".
        val isDownload = lower.endsWith(".apk") || lower.endsWith(".zip") || lower.endsWith(".rar") ||
                lower.endsWith(".pdf") || lower.endsWith(".doc") || lower.endsWith(".docx") ||
                lower.endsWith(".xls") || lower.endsWith(".xlsx") || lower.endsWith(".mp3") ||
                lower.endsWith(".mp4") || lower.endsWith(".wav") || lower.contains("/download")

        if (isDownload) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    // Chrome is tried first. If it is not installed, startActivity throws and the
                    // catch retries with any app that handles the URI.
                    setPackage("com.android.chrome")
                }
                view?.context?.startActivity(intent)
                return true
            } catch (e: Exception) {
                try {
                    val fallback = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    view?.context?.startActivity(fallback)
                    return true
                } catch (e2: Exception) {
                    // When no app can open the link, a short toast is shown and the WebView still
                    // does not navigate.
                    Toast.makeText(
                        view?.context,
                        "مرورگری برای دانلود یافت نشد",
                        Toast.LENGTH_SHORT
                    ).show()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Sets the URL and loading state before content arrives. Resetting the offline flag keeps an
     * earlier failure from carrying into this navigation.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        val currentUrlStr = url ?: ""
        currentUrlState.value = currentUrlStr
        if (currentUrlStr.lowercase().contains("readerpage.php")) {
            // apply writes asynchronously, while the state copy makes the new value visible at
            // once.
            prefs.edit().putString("last_reader_page", currentUrlStr).apply()
            lastSavedReaderPageState.value = currentUrlStr
        }
        isOfflineState.value = false
        isLoadingState.value = true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        val currentUrlStr = url ?: ""
        currentUrlState.value = currentUrlStr
        if (currentUrlStr.lowercase().contains("readerpage.php")) {
            prefs.edit().putString("last_reader_page", currentUrlStr).apply()
            lastSavedReaderPageState.value = currentUrlStr
        }
        // Loading is cleared only if no main-frame error marked the page offline; the error path
        // clears it itself.
        if (!isOfflineState.value) {
            isLoadingState.value = false
        }
        swipeRefreshLayout.isRefreshing = false
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // Only main-frame failures mark the page offline, so a failing image or script leaves the
        // flags alone.
        if (request?.isForMainFrame == true) {
            isOfflineState.value = true
            isLoadingState.value = false
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Serves GET requests for stylesheets, scripts and thumbnails from a disk cache, and fetches
     * from the network when the copy is missing or expired. Returning null hands the request back
     * to the WebView.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val resource = request ?: return null
        val urlString = resource.url?.toString() ?: return null
        val method = resource.method ?: "GET"
        if (method != "GET") return null
        // CSS matches ".css" anywhere in the URL, query included. JS is matched only at the end of
        // the path.
        val isCss = urlString.contains(".css", ignoreCase = true)
        val isJs = resource.url?.path?.endsWith(".js", ignoreCase = true) == true
        val isThumbnail = urlString.contains("Thumbnail.webp", ignoreCase = true)

        if (!isCss && !isJs && !isThumbnail) return null

        val context = view?.context ?: return null
        val cacheDir = File(context.cacheDir, "tower_custom_cache")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        // Files are named by the URL's hashCode in decimal, which may be negative. The ".meta"
        // sibling holds the fetch time in epoch milliseconds.
        val hash = urlString.hashCode().toString()
        val cacheFile = File(cacheDir, hash)
        val metaFile = File(cacheDir, hash + ".meta")

        // Thumbnails stay fresh for 86,400,000 ms (24 h); CSS and JS stay fresh for 3,600,000 ms
        // (1 h).
        val ttl = if (isThumbnail) 24L * 60L * 60L * 1000L else 60L * 60L * 1000L

        if (cacheFile.exists() && metaFile.exists()) {
            val timeStr = metaFile.readText()
            // An unparsable timestamp becomes 0, so the entry counts as expired. Example: an entry
            // saved at 1,000,000 and checked at 87,400,000 has age 86,400,000, which equals the
            // thumbnail TTL and is expired.
            val savedTime = timeStr.toLongOrNull() ?: 0L
            val isExpired = (System.currentTimeMillis() - savedTime) >= ttl
            // An empty cache file counts as a miss even when it is fresh.
            if (!isExpired && cacheFile.length() > 0) {
                val mime = when {
                    isCss -> "text/css"
                    isJs -> "application/javascript"
                    else -> "image/webp"
                }
                try {
                    return WebResourceResponse(mime, "UTF-8", FileInputStream(cacheFile))
                } catch (e: Exception) {
                }
            }
        }

        try {
            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            // The 4 s limits bound how long this blocks before a timeout reaches the IOException
            // fallback.
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            val responseCode = connection.responseCode
            if (responseCode in 200..399) {
                val mime = when {
                    isCss -> "text/css"
                    isJs -> "application/javascript"
                    else -> "image/webp"
                }
                val encoding = connection.contentEncoding ?: "UTF-8"
                // The whole body is read into memory so the same bytes can be stored on disk and
                // returned.
                val bytes = connection.inputStream.use { it.readBytes() }
                cacheFile.writeBytes(bytes)
                metaFile.writeText(System.currentTimeMillis().toString())
                return WebResourceResponse(mime, encoding, ByteArrayInputStream(bytes))
            }
            // Codes outside 200..399 return null, so the WebView makes its own request.
            connection.disconnect()
        } catch (e: IOException) {
            // Offline fallback: serve a stale cached copy if one exists
            if (cacheFile.exists() && cacheFile.length() > 0) {
                // The TTL is not checked here, so a copy of any age is served.
                val mime = when {
                    isCss -> "text/css"
                    isJs -> "application/javascript"
                    else -> "image/webp"
                }
                return WebResourceResponse(mime, "UTF-8", FileInputStream(cacheFile))
            }
        }
        return null
    }
}

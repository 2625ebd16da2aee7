/*
 * Copies WebView load progress into shared state, and at 100 stops the refresh spinner and clears
 * the loading flag unless the page was marked offline.
 */
package com.example

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class AppWebChromeClient(
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val loadingProgressState: MutableState<Int>,
    private val isOfflineState: MutableState<Boolean>,
    private val isLoadingState: MutableState<Boolean>
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        loadingProgressState.value = newProgress
        if (newProgress == 100) {
            // An offline page keeps the loading value set by the error handler, so reaching 100
            // does not override it.
            if (!isOfflineState.value) {
                isLoadingState.value = false
            }
            swipeRefreshLayout.isRefreshing = false
        }
    }
}

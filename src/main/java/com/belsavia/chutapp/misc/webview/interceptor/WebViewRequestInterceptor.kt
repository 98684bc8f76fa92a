package com.belsavia.chutapp.misc.webview.interceptor

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

/**
 * A WebView request hook. The intercept methods return null for anything they leave to the WebView.
 */
interface WebViewRequestInterceptor {

    fun interceptRequest(request: WebResourceRequest): WebResourceResponse?

    fun interceptRequest(url: String): WebResourceResponse?

    fun clearCache()

    fun loadUrl(webView: WebView, url: String)

    fun loadUrl(webView: WebView, url: String, additionalHttpHeaders: MutableMap<String, String>)
}

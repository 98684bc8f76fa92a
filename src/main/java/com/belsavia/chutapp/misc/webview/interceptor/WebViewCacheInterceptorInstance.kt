/*
 * Gives app-wide access to a cache interceptor by delegating every call to the instance obtained
 * in init. Until init runs, the interceptRequest calls return null and the other calls do nothing.
 */
package com.belsavia.chutapp.misc.webview.interceptor

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

object WebViewCacheInterceptorInstance : WebViewRequestInterceptor {
    private var interceptor: WebViewRequestInterceptor? = null

    fun init(context: Context) {
        // Each call replaces the delegate with whatever getInstance returns for this context.
        interceptor = WebViewCacheInterceptor.getInstance(context)
    }

    /**
     * Returns null both before init and whenever the delegate returns null.
     */
    override fun interceptRequest(request: WebResourceRequest): WebResourceResponse? =
        interceptor?.interceptRequest(request)

    override fun interceptRequest(url: String): WebResourceResponse? =
        interceptor?.interceptRequest(url)

    override fun clearCache() {
        interceptor?.clearCache()
    }

    override fun loadUrl(
        webView: WebView,
        url: String
    ) {
        interceptor?.loadUrl(webView, url)
    }

    override fun loadUrl(
        webView: WebView,
        url: String,
        additionalHttpHeaders: MutableMap<String, String>
    ) {
        interceptor?.loadUrl(webView, url, additionalHttpHeaders)
    }

}

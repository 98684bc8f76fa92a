package com.belsavia.chutapp.misc.webview

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.belsavia.chutapp.misc.webview.interceptor.WebViewCacheInterceptorInstance

/**
 * Loads requests through the disk cache of WebViewCacheInterceptorInstance. Anything it does not
 * serve, such as non-cacheable URLs, is left to the default handling.
 */
open class CacheWebViewClient : WebViewClient() {

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
        request?.let { WebViewCacheInterceptorInstance.interceptRequest(it) }
            ?: super.shouldInterceptRequest(view, request)
}

package com.belsavia.chutapp.misc.webview.interceptor

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.belsavia.chutapp.misc.webview.config.CacheExtensionConfig
import com.belsavia.chutapp.misc.webview.utils.MimeTypeMapUtils
import com.belsavia.chutapp.misc.webview.utils.toMapSingle

import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request

import java.io.File
import java.util.concurrent.TimeUnit

private const val CACHE_DIR_NAME = "CacheWebViewCache"
private const val CONNECT_TIMEOUT: Long = 20
private const val READ_TIMEOUT: Long = 20
/**
 * 1024 * 1024 * 1024 bytes, which is 1 GiB.
 */
private const val CACHE_SIZE: Long = 1024 * 1024 * 1024

/**
 * A disk cache for WebView requests, fetched through OkHttp. Only GET requests for the extensions
 * CacheExtensionConfig allows are handled; everything else returns null and the WebView loads it.
 */
class WebViewCacheInterceptor private constructor(context: Context) : WebViewRequestInterceptor {

    private val cache = Cache(File(context.cacheDir, CACHE_DIR_NAME), CACHE_SIZE)

    private val client = OkHttpClient.Builder()
        .cache(cache)
        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        .addNetworkInterceptor { chain ->
            val response = chain.proceed(chain.request())
            // Static files are stored as fresh for a year whatever the server says, so once fetched
            // they are served from the cache dir. Html keeps the server's cache headers.
            if (CacheExtensionConfig.isHtml(MimeTypeMapUtils.getFileExtensionFromUrl(chain.request().url().toString())))
                response
            else
                response.newBuilder().removeHeader("Pragma").header("Cache-Control", "max-age=31536000").build()
        }
        .build()

    override fun interceptRequest(request: WebResourceRequest): WebResourceResponse? =
        if (request.method.equals("GET", true)) fetch(request.url.toString(), request.requestHeaders) else null

    override fun interceptRequest(url: String): WebResourceResponse? = fetch(url, emptyMap())

    private fun fetch(url: String, headers: Map<String, String>?): WebResourceResponse? {
        val extension = MimeTypeMapUtils.getFileExtensionFromUrl(url)
        if (!url.startsWith("http") || !CacheExtensionConfig.canCache(extension)) return null
        return try {
            val builder = Request.Builder().url(url)
            headers?.forEach { (name, value) -> builder.header(name, value) }
            val response = client.newCall(builder.build()).execute()
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                response.close()
                return null
            }
            // MimeTypeMap may not know the extension; the server's content type is used then.
            val mimeType = MimeTypeMapUtils.getMimeTypeFromExtension(extension)
                ?: body.contentType()?.let { "${it.type()}/${it.subtype()}" }
            WebResourceResponse(mimeType, body.contentType()?.charset()?.name() ?: "UTF-8", body.byteStream()).apply {
                responseHeaders = response.headers().toMultimap().toMapSingle()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun clearCache() {
        try {
            cache.evictAll()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun loadUrl(webView: WebView, url: String) {
        webView.loadUrl(url)
    }

    override fun loadUrl(webView: WebView, url: String, additionalHttpHeaders: MutableMap<String, String>) {
        webView.loadUrl(url, additionalHttpHeaders)
    }

    companion object {
        @Volatile
        private var instance: WebViewCacheInterceptor? = null

        /**
         * One instance per process, built on the application context.
         */
        fun getInstance(context: Context): WebViewRequestInterceptor =
            instance ?: synchronized(this) {
                instance ?: WebViewCacheInterceptor(context.applicationContext).also { instance = it }
            }
    }
}

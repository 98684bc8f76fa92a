package com.belsavia.chutapp.misc.webview

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Locale

open class GlideWebViewClient : WebViewClient() {

    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        // With no view or URL there is nothing to load through Glide, so the default handling
        // applies.
        if (view == null || url == null) return super.shouldInterceptRequest(view, url)
        return getWebResourceResponse(view, url) ?: super.shouldInterceptRequest(view, url)
    }

    private fun getWebResourceResponse(webView: WebView, url: String): WebResourceResponse? {
        // Only URLs whose path ends in a known image extension are served through Glide. Other URLs,
        // and images Glide cannot load, return null here, so WebView loads them itself.
        val mimeTypeAndCompressFormat = getMimeTypeAndCompressFormat(url) ?: return null
        val bitmapInputStream = getBitmapInputStream(webView, url, mimeTypeAndCompressFormat.second) ?: return null
        return WebResourceResponse(mimeTypeAndCompressFormat.first, "UTF-8", bitmapInputStream)
    }

    private fun getMimeTypeAndCompressFormat(url: String): Pair<String, Bitmap.CompressFormat>? = with(Uri.parse(url).path.orEmpty().lowercase(Locale.ROOT)) {
        when {
            // Matched on the end of the lowercased path, so an extension elsewhere in the path or
            // in the query does not count.
            endsWith(".jpg") || endsWith(".jpeg") -> Pair("image/jpg", Bitmap.CompressFormat.JPEG)
            endsWith(".png") -> Pair("image/png", Bitmap.CompressFormat.PNG)
            endsWith(".webp") -> Pair("image/webp", Bitmap.CompressFormat.WEBP)
            else -> null
        }
    }

    private fun getBitmapInputStream(webView: WebView, url: String, compressFormat: Bitmap.CompressFormat): InputStream? = try {
        // get() blocks until Glide finishes. WebView calls shouldInterceptRequest off the UI
        // thread, so waiting here does not stall the UI.
        val bitmap = Glide.with(webView)
            .asBitmap()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .load(url)
            .submit()
            .get()

        //Convert to byte array
        val stream = ByteArrayOutputStream()
        // Quality 70 applies to JPEG and WEBP. PNG is lossless and ignores it.
        bitmap.compress(compressFormat, 70, stream)
        val bitmapData = stream.toByteArray()
        ByteArrayInputStream(bitmapData)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/*
 * Small helpers for connectivity checks and URL or header shaping; WebViewCacheInterceptor uses
 * toMapSingle to turn OkHttp's multi-valued headers into the single-valued map WebView expects.
 */
package com.belsavia.chutapp.misc.webview.utils

import android.content.Context
import android.net.ConnectivityManager
import java.net.URL

fun Context.isConnected(): Boolean {
    val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetInfo = connectivityManager.activeNetworkInfo
    // A null active network counts as offline.
    if (activeNetInfo != null) return activeNetInfo.isConnected
    return false
}

fun getOriginUrl(referer: String?): String {
    if (referer.isNullOrEmpty()) return ""
    var origin = ""
    try {
        val url = URL(referer)
        var port = ""
        if (url.port != -1) port = ":" + url.port
        origin = url.protocol + "://" + url.host + port
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
    return origin
}

fun Map<String, List<String>?>.toMapSingle(): Map<String, String> {
    val map = LinkedHashMap<String, String>()
    // Null or empty value lists are dropped and several values are joined with ";", so
    // ["a=1","b=2"] becomes "a=1;b=2"; LinkedHashMap keeps the input order.
    this.forEach { (k, v) -> v?.let { if (it.isNotEmpty()) map[k] = it.joinToString(";") } }
    return map
}

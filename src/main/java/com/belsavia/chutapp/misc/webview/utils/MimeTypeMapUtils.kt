/*
 * Cuts a lowercase file extension out of a URL by plain string work and maps extensions to MIME
 * types through Android's MimeTypeMap; the cache interceptor uses both to pick what to cache and
 * how to label it.
 */
package com.belsavia.chutapp.misc.webview.utils

import android.webkit.MimeTypeMap

object MimeTypeMapUtils {
    fun getFileExtensionFromUrl(url: String): String {
        if (url.isEmpty()) return ""
        var name = url.toLowerCase()
        // The fragment is cut before the query, so "a/Style.CSS?v=2#top" becomes "style.css?v=2",
        // then "style.css", then "css"; a mark at index 0 is left in place.
        val fragment = name.lastIndexOf('#')
        if (fragment > 0) {
            name = name.substring(0, fragment)
        }
        val query = name.lastIndexOf('?')
        if (query > 0) {
            name = name.substring(0, query)
        }
        val filenamePos = name.lastIndexOf('/')
        name = if (filenamePos >= 0) name.substring(filenamePos + 1) else name
        // A name with no dot after the last slash, or a URL ending in a slash, yields "". For
        // "archive.tar.gz" only "gz" is returned.
        if (name.isNotEmpty()) {
            val dotPos = name.lastIndexOf('.')
            if (0 <= dotPos)
                return name.substring(dotPos + 1)
        }
        return ""
    }

    fun getMimeTypeFromUrl(url: String): String? {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtensionFromUrl(url))
    }

    fun getMimeTypeFromExtension(extension: String?): String? {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

}

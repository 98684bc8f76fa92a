/*
 * Sorts file extensions into cacheable static types (pages, scripts, images, fonts, text) and
 * media types that are kept out of the cache. Most lookups lowercase the extension with the root
 * locale and trim it before checking membership, so "PNG " and "png" are treated the same.
 */
package com.belsavia.chutapp.misc.webview.config

import java.util.Locale

object CacheExtensionConfig {
    private val static_: HashSet<String>

    init {
        static_ = hashSetOf(
            //html
            "html",
            "htm",
            //css, js
            "js",
            "ico",
            "css",
            //pic
            "png",
            "jpg",
            "jpeg",
            "gif",
            "bmp",
            //font
            "ttf",
            "woff",
            "woff2",
            "otf",
            "eot",
            "svg",
            "xml",
            "swf",
            "txt",
            "text",
            "conf",
            "webp"
        )
    }

    private val noCache: HashSet<String>

    init {
        noCache = hashSetOf(
            "mp4",
            "mp3",
            "ogg",
            "avi",
            "wmv",
            "flv",
            "rmvb",
            "3gp"
        )
    }

    /**
     * True only for the listed audio and video extensions, for example "MP4" becomes "mp4" and
     * matches, while "mkv" returns false.
     */
    fun isMedia(extension: String) = noCache.contains(extension.lowercase(Locale.ROOT).trim())

    /**
     * 是否可以缓存
     *
     * @param extension 后缀名
     * @return 返回是否可以缓存
     */
    fun canCache(extension: String): Boolean {
        return static_.contains(extension.lowercase(Locale.ROOT).trim())
    }

    /**
     * 判断是否为Html
     *
     * @param extension 后缀名
     * @return 返回是否为Html
     */
    fun isHtml(extension: String): Boolean {
        val lowercaseExt = extension.lowercase(Locale.ROOT)
        // This is a substring test with no trim, so any extension containing "htm" matches, such
        // as "xhtml" or "shtml".
        return lowercaseExt.contains("html") || lowercaseExt.contains("htm")
    }
}

package com.belsavia.chutapp.misc.webview.interceptor

/**
 * Controls the cache behaviour.
 */
enum class CacheType {
    /**
     * Returns cache only if the cache exists and within the expiration time; otherwise,
     * does not return any cached response.
     */
    NORMAL,
    /**
     * Returns cache whatever the cache exists.
     */
    FORCE,
}

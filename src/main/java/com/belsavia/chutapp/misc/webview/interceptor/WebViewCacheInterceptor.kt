package com.belsavia.chutapp.misc.webview.interceptor

private const val CACHE_DIR_NAME = "CacheWebViewCache"
private const val CONNECT_TIMEOUT: Long = 20
private const val READ_TIMEOUT: Long = 20
/**
 * 1024 * 1024 * 1024 bytes, which is 1 GiB.
 */
private const val CACHE_SIZE: Long = 1024 * 1024 * 1024

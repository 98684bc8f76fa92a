package com.belsavia.chutapp.misc

// The extension forms of Crypto.kt's helpers
fun String.encrypt(): String = encrypt(this)

fun String.decrypt(): String = decrypt(this)

fun String.md5(): String = md5(this)

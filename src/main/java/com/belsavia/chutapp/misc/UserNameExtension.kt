package com.belsavia.chutapp.misc

import android.content.Context

// The extension form of getUserName
fun Context.getUserName(): String = getUserName(this)

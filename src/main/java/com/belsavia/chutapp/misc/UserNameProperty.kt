package com.belsavia.chutapp.misc

import android.content.Context

// The property form of getUserName
val Context.userName: String
    get() = getUserName(this)

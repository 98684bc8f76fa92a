package com.belsavia.chutapp.misc

import android.content.Context
import android.content.SharedPreferences

// The extension form of chutSharedPrefs
fun Context.chutSharedPrefs(): SharedPreferences = chutSharedPrefs(this)

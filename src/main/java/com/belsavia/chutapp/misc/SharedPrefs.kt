package com.belsavia.chutapp.misc

import android.content.Context
import android.content.SharedPreferences

// アプリ共通のSharedPreferences
fun chutSharedPrefs(context: Context): SharedPreferences =
    context.getSharedPreferences(UtilityObj.SP_CHUT_APP, Context.MODE_PRIVATE)

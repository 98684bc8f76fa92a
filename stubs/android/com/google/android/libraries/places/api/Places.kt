// Stand-in for the Places SDK's Places (com.google.android.libraries.places): only 6.x is served here, built by a
// Kotlin that 1.7 can't read. Only initialize, which the app calls once at start; it keeps nothing.
package com.google.android.libraries.places.api

import android.content.Context

object Places {

    @JvmStatic
    fun initialize(context: Context, apiKey: String) {
    }
}

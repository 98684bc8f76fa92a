package com.belsavia.chutapp.misc

import android.app.Activity

// The extension forms of GoToScreen.kt's helpers
fun Activity.goToForcedUpdate() = goToForcedUpdate(this)

fun Activity.goToMaintenance() = goToMaintenance(this)

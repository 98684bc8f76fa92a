/*
 * Shows a short toast, given a context or from an activity.
 */
package com.belsavia.chutapp.misc

import android.app.Activity
import android.content.Context
import android.widget.Toast

// トーストを表示する
fun toast(context: Context, message: String) {
    // This needs a thread with a Looper, normally the main thread.
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

fun Activity.toast(message: String) = toast(this, message)

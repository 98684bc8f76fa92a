/*
 * Hides the soft keyboard for an activity's window, or for the activity that hosts a fragment.
 */
package com.belsavia.chutapp.misc

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

// ソフトキーボードを閉じる
fun hideKeyboardActivity(activity: Activity) {
    // With no focused view, a new View is created; it is not attached, so it has no window token.
    val view = activity.currentFocus ?: View(activity)
    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}

fun hideKeyboardFragment(fragment: Fragment) {
    // A fragment with no activity is skipped.
    fragment.activity?.let { hideKeyboardActivity(it) }
}

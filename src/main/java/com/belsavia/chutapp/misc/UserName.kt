/*
 * Builds the greeting string from the member's full name stored in shared preferences.
 */
package com.belsavia.chutapp.misc

import android.content.Context

import com.belsavia.chutapp.R

// あいさつ文（会員名、なければゲスト）
fun getUserName(context: Context): String {
    // A missing, empty or blank name falls back to the guest string.
    val name = chutSharedPrefs(context).getString("memberNameFull", null)
    return context.getString(R.string.hello_member_name_or_guest,
        if (name.isNullOrBlank()) context.getString(R.string.guest) else name)
}

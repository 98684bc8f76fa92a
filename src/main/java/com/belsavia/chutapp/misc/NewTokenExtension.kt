package com.belsavia.chutapp.misc

import androidx.fragment.app.FragmentActivity

// The extension form of getNewToken
fun FragmentActivity.getNewToken(onToken: (String) -> Unit, showError: Boolean) = getNewToken(this, onToken, showError)

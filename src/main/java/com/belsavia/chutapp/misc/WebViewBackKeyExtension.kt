package com.belsavia.chutapp.misc

import android.webkit.WebView

// The extension form of webViewCanGoBackKeyListener
fun WebView.webViewCanGoBackKeyListener() = webViewCanGoBackKeyListener(this)

/*
 * Makes the back key step back through a WebView's own history.
 */
package com.belsavia.chutapp.misc

import android.view.KeyEvent
import android.webkit.WebView

// 戻るキーでWebViewの履歴を戻る（戻れないときは画面に任せる）
fun webViewCanGoBackKeyListener(webView: WebView) {
    webView.setOnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN && webView.canGoBack()) {
            webView.goBack()
            true
        } else {
            false
        }
    }
}

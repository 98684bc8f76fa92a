/*
 * Sends a MutableLiveData's current value to its observers again.
 */
package com.belsavia.chutapp.misc

import androidx.lifecycle.MutableLiveData

// 中身を直接変更した後、オブザーバーに再通知する
fun <T> MutableLiveData<T>.notifyObserver() {
    // This sets value, so it must run on the main thread.
    value = value
}

/*
 * Tracks whether the app is in the foreground in the shared isAppAlive flag, which turns true on
 * start and resume and false on pause. On start it also clears every notification the app has
 * posted.
 */
package com.belsavia.chutapp.misc

import android.app.NotificationManager
import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.belsavia.chutapp.ChutApplication

// ライフサイクルリスナークラス
class ChutLifecycleListener : LifecycleObserver {

    companion object {
        var isAppAlive = false
        var currentActivity: String? = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onAppBackground() {
        isAppAlive = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppAlive() {
        isAppAlive = true
        val notificationManager = ChutApplication.applicationContext
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onAppResume() {
        isAppAlive = true
    }
}

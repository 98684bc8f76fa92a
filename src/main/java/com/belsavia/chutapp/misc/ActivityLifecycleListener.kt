/*
 * Records which screen is in the foreground. An instance is created per activity with one of the
 * companion names, and each time that activity resumes, its name is written to both the shared
 * currentActivity and ChutApplication.whatActivity. Because the field lives in the companion, the
 * most recently resumed activity wins.
 */
package com.belsavia.chutapp.misc

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.belsavia.chutapp.ChutApplication

// アクティビティのライフサイクルリスナークラス
class ActivityLifecycleListener(
    private val activityName: String // アクティビティの名前
) : LifecycleObserver {

    // アプリが再開されたときに呼ばれるメソッド
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onAppAlive() {
        currentActivity = activityName
        ChutApplication.whatActivity = activityName
    }

    // アプリがバックグラウンドに移行したときに呼ばれるメソッド
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onAppBackground() {
    }

    companion object {

        // アクティビティの名前
        const val WELCOME = "WELCOME"
        const val MAIN_OR_UP = "mainorup"
        const val ITEM = "ITEM"
        const val SHOP = "SHOP"
        const val ROOM = "ROOM"
        const val SHOP_SUB = "SHOP_SUB"
        const val MYCHUT_LOGIN = "MYCHUT_LOGIN"
        const val MYCHUT = "mychut"
        const val TOPICS = "topics"

        // 現在のアクティビティ
        var currentActivity: String? = ""
    }
}

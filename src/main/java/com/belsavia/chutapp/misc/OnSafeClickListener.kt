/*
 * Throttles clicks: the first tap is passed on, and further taps are dropped until the delay (one
 * second by default) has passed. For example, with taps at 0 ms and 400 ms only the first is
 * forwarded, while a tap at 1100 ms goes through.
 */
package com.belsavia.chutapp.misc

import android.view.View
import android.view.View.OnClickListener

import java.util.concurrent.atomic.AtomicBoolean

// 複数回のクリックを防止するリスナークラス
class OnSafeClickListener(
    private val clickListener: OnClickListener,
    private val delay: Long = TIME_FOR_NEXT_CLICK
) : OnClickListener {

    private val canClick = AtomicBoolean(true) // クリック可能状態を保持するフラグ

    override fun onClick(view: View?) {
        if (canClick.getAndSet(false) && view != null) {
            view.postDelayed(object : Runnable {
                override fun run() {
                    canClick.set(true)
                }
            }, delay)
            clickListener.onClick(view)
        }
    }

    companion object {
        // 次のクリックを許可するまでの時間（ミリ秒）
        private const val TIME_FOR_NEXT_CLICK = 1000L
    }
}

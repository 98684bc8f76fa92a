/*
 * Handles taps on the navigation bar. viewId is the item for the screen being shown, and tapping
 * it does nothing. Tapping one of the other four known items starts its activity and then removes
 * this listener from the tapped view, so repeated taps cannot start the same screen twice. Unknown
 * ids are ignored.
 */
package com.belsavia.chutapp.misc

import android.content.Context
import android.content.Intent
import android.view.View

import com.belsavia.chutapp.R
import com.belsavia.chutapp.ui.activities.ItemsActivity
import com.belsavia.chutapp.ui.activities.MychutActivity
import com.belsavia.chutapp.ui.activities.ShopActivity
import com.belsavia.chutapp.ui.activities.TopicsActivity

// ナビゲーションバークリックリスナークラス
class NavibarClickListener(
    val context: Context,
    val viewId: Int
): View.OnClickListener {

    override fun onClick(v: View?) {
        if(v == null) throw NullPointerException()

        if(v.id != viewId) {
            when(v.id) {
                R.id.navTop -> {
                    context.startActivity(Intent(context, ItemsActivity::class.java))
                    // Detaching the listener leaves this view inert until a listener is set on it
                    // again.
                    v.setOnClickListener(null)
                }
                R.id.navShop -> {
                    context.startActivity(Intent(context, ShopActivity::class.java))
                    v.setOnClickListener(null)
                }
                R.id.navMyChut -> {
                    context.startActivity(Intent(context, MychutActivity::class.java))
                    v.setOnClickListener(null)
                }
                R.id.navTopics -> {
                    context.startActivity(Intent(context, TopicsActivity::class.java))
                    v.setOnClickListener(null)
                }
            }
        }
    }

}

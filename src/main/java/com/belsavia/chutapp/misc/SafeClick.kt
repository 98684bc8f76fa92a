/*
 * Installs a click listener on a view through the OnSafeClickListener wrapper.
 */
package com.belsavia.chutapp.misc

import android.view.View

// 連打を防ぐクリックリスナーを設定する
fun View.setOnSafeClickListener(clickListener: View.OnClickListener) {
    // This replaces any listener the view had before.
    setOnClickListener(OnSafeClickListener(clickListener))
}

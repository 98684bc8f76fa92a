package com.belsavia.chutapp.misc

import android.app.Activity
import android.view.View
import android.widget.ImageView

import com.belsavia.chutapp.R

// The extension forms of Toolbar.kt's helpers
fun Activity.getBackArrow(): ImageView? = getBackArrow(this)

fun Activity.getHamburger(): ImageView? = getHamburger(this)

/**
 * The toolbar include's root, the parent of ivToolbar: screens hide and show the whole include.
 */
fun Activity.getToolbar(): View? = findViewById<View>(R.id.ivToolbar)?.parent as? View

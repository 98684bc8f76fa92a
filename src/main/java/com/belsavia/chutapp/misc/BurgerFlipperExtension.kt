package com.belsavia.chutapp.misc

import android.widget.ImageView
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity

// The extension form of burgerFlipper
fun ImageView.burgerFlipper(activity: AppCompatActivity, @IdRes containerId: Int, onClick: () -> Unit = {}) =
    burgerFlipper(this, activity, containerId, onClick)

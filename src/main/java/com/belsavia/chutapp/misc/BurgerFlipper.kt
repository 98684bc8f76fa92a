package com.belsavia.chutapp.misc

import android.widget.ImageView
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

import com.belsavia.chutapp.ui.fragments.SettingsFragment

private const val SETTINGS_TAG = "settingsFrag"

/**
 * A tap on the hamburger opens SettingsFragment in containerId, or closes it (with anything opened
 * over it) when it is already open. SettingsFragment swaps the icon itself.
 */
fun burgerFlipper(hamburger: ImageView, activity: AppCompatActivity, @IdRes containerId: Int, onClick: () -> Unit = {}) {
    hamburger.setOnClickListener {
        activity.supportFragmentManager.run {
            if (findFragmentByTag(SETTINGS_TAG) == null) {
                beginTransaction()
                    .addToBackStack(SETTINGS_TAG)
                    .add(containerId, SettingsFragment.newInstance(), SETTINGS_TAG)
                    .commit()
            } else {
                popBackStack(SETTINGS_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }
        onClick()
    }
}

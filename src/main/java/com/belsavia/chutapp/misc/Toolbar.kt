package com.belsavia.chutapp.misc

import android.app.Activity
import android.widget.ImageView

import com.belsavia.chutapp.R

// ツールバーの戻る矢印（レイアウトにない画面ではnull）
fun getBackArrow(activity: Activity): ImageView? = activity.findViewById(R.id.ivToolbarBackArrow)

// ツールバーのハンバーガーアイコン
fun getHamburger(activity: Activity): ImageView? = activity.findViewById(R.id.ivToolbarHamburger)

// ツールバーのタイトル画像
fun getToolbarTitle(activity: Activity): ImageView? = activity.findViewById(R.id.ivToolbar)

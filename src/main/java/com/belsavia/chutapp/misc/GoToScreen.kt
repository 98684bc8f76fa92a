package com.belsavia.chutapp.misc

import android.app.Activity
import android.content.Intent

import com.belsavia.chutapp.ui.activities.MaintenanceOrUpdate

/**
 * Opens the maintenance or forced-update screen as the only activity of a new task. startActivity
 * may be called from any thread, so io callbacks can use these.
 */
private fun goToMaintenanceOrUpdate(activity: Activity, isUpdate: Boolean) {
    activity.startActivity(Intent(activity, MaintenanceOrUpdate::class.java)
        .putExtra(MaintenanceOrUpdate.isUpdateMode, isUpdate)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
}

// 強制アップデート画面へ
fun goToForcedUpdate(activity: Activity) = goToMaintenanceOrUpdate(activity, true)

// メンテナンス画面へ
fun goToMaintenance(activity: Activity) = goToMaintenanceOrUpdate(activity, false)

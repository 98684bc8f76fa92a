/*
 * Checks for, launches, or opens the store page of another app by its package name.
 */
package com.belsavia.chutapp.misc

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

// アプリがインストールされているか
fun Context.checkAppInstalledOrNot(packageName: String): Boolean = try {
    // Flags of 0 ask for no extra info; the call only tests whether the package is found.
    packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

// インストール済みのアプリを起動する
fun Context.openApp(packageName: String) {
    // With no launch intent for the package, nothing happens.
    packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
}

// ストアのページを開く
fun Context.openPlayStore(url: String) {
    // If no app handles the URL, startActivity throws ActivityNotFoundException.
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

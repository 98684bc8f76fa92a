/*
 * Lists the supported third-party apps with their Android package names and Play Store pages, and
 * looks them up by constant name.
 */
package com.belsavia.chutapp.misc.webview.config

enum class ThirdPartyApp(val packageName: String, val googleStoreLink: String) {
    FACEBOOK("com.facebook.katana", "https://play.google.com/store/apps/details?id=com.facebook.katana"),
    INSTAGRAM("com.instagram.android", "https://play.google.com/store/apps/details?id=com.instagram.android"),
    LINE("jp.naver.line.android", "https://play.google.com/store/apps/details?id=jp.naver.line.android"),
    TWITTER("com.twitter.android", "https://play.google.com/store/apps/details?id=com.twitter.android");

    companion object {
        fun fromName(name: String): ThirdPartyApp? {
            // Matches the enum constant's name, not its package name, ignoring case, so "line"
            // finds LINE; an unknown name returns null.
            for (app in values()) if (app.name.equals(name, true)) return app
            return null
        }
    }
}

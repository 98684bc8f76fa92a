/*
 * Holds string constants for URL schemes and prefixes: store links, app deep-link intents, mail,
 * phone, SMS and MMS.
 */
package com.belsavia.chutapp.misc.webview.config

object UrlPrefix {
  const val MARKET_FACEBOOK_APP = "market://details?id=com.facebook.katana"

  const val INSTAGRAM_APP = "intent://instagram.com/"

  const val MARKET_LINE_APP = "market://details?id=jp.naver.line.android"

  const val TWITTER_APP = "twitter://"

  /**
   * Has no "s" or "://", so as a prefix it also matches "https" URLs.
   */
  const val HTTP = "http"

  const val LINE_APP = "intent://access.line.me"

  /**
   * Mail
   */
  const val MAIL_TO = "mailto:"

  /**
   * Tel
   */
  const val TEL = "tel:"

  /**
   * SMS 1
   */
  const val SMS = "sms:"

  /**
   * SMS 2
   */
  const val SMS_TO = "smsto:"

  /**
   * MMS 1
   */
  const val MMS = "mms:"

  /**
   * MMS 2
   */
  const val MMS_TO = "mmsto:"
}

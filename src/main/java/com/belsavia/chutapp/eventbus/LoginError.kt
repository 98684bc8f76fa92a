/*
 * Carries a login failure code and turns it into a user-facing message. The code is matched
 * exactly against the companion constants, and each constant maps to one ErrorTypesEnum message.
 */
package com.belsavia.chutapp.eventbus

import com.belsavia.chutapp.enums.ErrorTypesEnum

// ログインエラーを表すクラス
class LoginError(
    val code: String // エラーコード
) {

    // エラーメッセージを取得
    fun getErrorMsg(): String {
        // Any other code, including an empty one, yields an empty message.
        return when(code) {
            EMAIL_CHECK -> ErrorTypesEnum.EMAIL_ERROR.errorMsg // メールアドレスエラーのメッセージ
            PASSWORD_CHECK -> ErrorTypesEnum.PASSWORD_ERROR_CHARACTER.errorMsg // パスワードエラーのメッセージ
            BOTH -> ErrorTypesEnum.PASSWORD_AND_EMAIL_ERROR.errorMsg // メールアドレスとパスワードエラーのメッセージ
            LOGIN_FAILED_CODE -> ErrorTypesEnum.LOGIN_FAILED.errorMsg // ログイン失敗のメッセージ
            else -> ""
        }
    }

    companion object {
        const val EMAIL_CHECK = "em" // メールアドレスチェックのコード
        const val PASSWORD_CHECK = "pw" // パスワードチェックのコード
        const val BOTH = "both" // 両方のコード
        const val LOGIN_FAILED_CODE = "checkAllThePrompts" // ログイン失敗のコード
    }
}

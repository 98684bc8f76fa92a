/*
 * Email, password and login failure kinds, each holding the Japanese message shown for it;
 * EMAIL_ERROR's message spans two lines.
 */
package com.belsavia.chutapp.enums

enum class ErrorTypesEnum(val errorMsg:String){
    EMAIL_ERROR("メールアドレスの形式が不正です。\n正しいメールアドレスを入力してください。"),
    PASSWORD_ERROR_CHARACTER("6桁以上、半角英数、または記号で入力してください。"),
    PASSWORD_AND_EMAIL_ERROR("メールアドレス／パスワードが正しく入力されていません。"),
    LOGIN_FAILED("ログインに失敗しました。メールアドレス・パスワードを再度ご確認ください。")
}

package com.belsavia.chutapp.eventbus

// バスでやり取りするEnumクラス
enum class PromptEnums {

    /**
     * Constants carry no payload. A receiver can only branch on which constant arrived, so any
     * extra data has to be sent in a separate object.
     */
    LOGIN_FAILED, // ログイン失敗

    LOGIN_PASSED, // ログイン成功

    USED_COUPON, // クーポン使用

    WONT_USE_COUPON, // クーポン非使用

    CALL_A_SHOP, // 店舗に電話

    OPEN_A_MAP, // 地図を開く

    OPEN_A_BROWSER_MAP, // ブラウザ地図を開く

    MAKE_A_REZ, // 予約する

    WANT_TO_LOGOUT, // ログアウトしたい

    API_OR_NETWORK_FAILED, // API またはネットワークが失敗

    MAINTENANCE, // メンテナンス

    FORCED_UPDATE, // 強制アップデート

    GO_TO_ACTIVITY, // アクティビティへ遷移

    SHOW_SOME_VIEW, // 特定のビューを表示

    HIDE_SOME_VIEW, // 特定のビューを非表示

    RESET_CLICKABLE_SOME_VIEW, // 特定のビューのクリック可能状態をリセット

    FOR_BACK_STACK, // バックスタック用

    HANDLE_REDIRECT, // リダイレクト処理

    CLOSE_DIALOG, // ダイアログを閉じる

    UPDATE_FOLLOWING_STATUS, // フォローステータスを更新

    UPDATE_FOLLOWING_BLOG, // フォローしているブログを更新

    ACCESS_TOKEN_EXPIRED, // アクセストークン期限切れ

    SERVER_NOT_RESPONSE, // サーバが応答しない

    LOGOUT_FAILED, // ログアウト失敗

    DIALOG_OK, // ダイアログのOK

    NO_MESSAGE_RESULT_CODE, // メッセージなしの結果コード

    USER_INFO_UPDATED, // ユーザ情報の更新

}

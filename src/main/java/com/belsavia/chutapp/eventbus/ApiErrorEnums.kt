/*
 * Error kinds an API call can report; currently only session-token renewal.
 */
package com.belsavia.chutapp.eventbus

// APIエラーを表すEnumクラス
enum class ApiErrorEnums {
    NEED_TO_UPDATE_SESSION_TOKEN, // セッショントークンの更新が必要
}

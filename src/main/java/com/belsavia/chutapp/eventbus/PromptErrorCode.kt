package com.belsavia.chutapp.eventbus

// エラーコードを表すバスのクラス
open class PromptErrorCode(
    val code: Int? // エラーコード
)

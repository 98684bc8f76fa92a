package com.belsavia.chutapp.eventbus

// カルテ保存のメッセージをやり取りするクラス
class CarteSaveMessage(val message: String = "")

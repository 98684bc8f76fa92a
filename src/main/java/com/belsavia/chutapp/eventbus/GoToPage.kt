package com.belsavia.chutapp.eventbus

// ページへの遷移を表すクラス
open class GoToPage(var url: String) // 遷移するURL

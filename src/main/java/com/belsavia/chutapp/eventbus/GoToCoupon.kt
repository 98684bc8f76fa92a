package com.belsavia.chutapp.eventbus

import java.io.Serializable

// クーポンの情報を表すクラス
class GoToCoupon(
    val couponId: String, // クーポンのID
    val couponKind: Int // クーポンの種類
): Serializable

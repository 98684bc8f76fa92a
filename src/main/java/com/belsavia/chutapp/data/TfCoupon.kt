/*
 * A coupon stored as a Realm object and also Serializable. Each stored coupon needs a unique
 * couponId, since it is the primary key.
 */
package com.belsavia.chutapp.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.Serializable
import java.util.Date

open class TfCoupon : RealmObject(), Serializable {
    @PrimaryKey
    var couponId:String = ""
    var couponKind = 0
    var title = ""
    var releaseDate = ""
    var expireStartDate = ""
    var expireEndDate = ""
    var imageUrl = ""
    var targetUrl = ""
    var issueFlg = ""
    var body = ""

    /**
     * The three fields are joined with no separator, so couponId "7", releaseDate "x" and
     * couponKind 2 give "7x2".
     */
    val usedId: String
        get(){
            return couponId + releaseDate + couponKind
        }
    var timeStamp: Date? = null

    companion object {
        const val MANUAL_COUPON = "1"
        const val AUTO_COUPON = "2"

        /**
         * The field name used to query or sort coupons by timeStamp.
         */
        const val findCouponByTimeStamp = "timeStamp"
    }
}

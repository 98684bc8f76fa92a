/*
 * Realm-persisted record of a used coupon, keyed by uniqueId, so each record needs a distinct
 * value.
 */
package com.belsavia.chutapp.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UsedCoupon : RealmObject(){

    var couponId: String = ""

    var releaseDate: String = ""

    var couponKind: String = ""

    @PrimaryKey
    var uniqueId: String = ""
}

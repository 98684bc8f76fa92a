/*
 * Realm-persisted concierge entry whose other fields are strings defaulting to empty; Realm needs
 * the class and its properties open.
 */
package com.belsavia.chutapp.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class TfConciergeDetail: RealmObject() {
    /**
     * Realm keeps at most one stored row per userConciergeId.
     */
    @PrimaryKey
    open var userConciergeId: String = ""
    open var followShopName: String = ""
    open var imageUrl: String = ""
    open var tel: String = ""
    open var conciergeName: String = ""
    open var sendDate: String = ""
    open var inquiry: String = ""
    open var reservation: String = ""
}

/*
 * Realm-persisted record keyed by shop id, with SHOP_ID spelling out the primary key property's
 * name.
 */
package com.belsavia.chutapp.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class FollowingShop: RealmObject() {
    @PrimaryKey
    open var shopId: String = ""

    companion object{
        const val SHOP_ID = "shopId"
    }
}

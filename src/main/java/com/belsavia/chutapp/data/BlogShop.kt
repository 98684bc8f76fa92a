/*
 * A shop id and name stored in Realm without a primary key, also Serializable.
 */
package com.belsavia.chutapp.data

import io.realm.RealmObject
import java.io.Serializable

open class BlogShop : RealmObject(), Serializable {
    var id: String = ""

    var name: String = ""
}

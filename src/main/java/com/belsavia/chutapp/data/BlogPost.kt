/*
 * A blog post stored in Realm and keyed by shortid. Its text fields default to empty strings, and
 * shops may be null.
 */
package com.belsavia.chutapp.data

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class BlogPost : RealmObject() {

    @PrimaryKey
    var shortid: String = ""

    var title: String = ""

    var publishAt: String = ""

    var imageUrl: String = ""

    var shops: RealmList<BlogShop>? = null

    var isLiked: Boolean = false

    var date: String = ""
}

/*
 * Holds one notification as a Realm object with text, image and link fields; REALM_SEARCH_DATE
 * names the date field for queries.
 */
package com.belsavia.chutapp.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

/** *************************************************************************************************
 * 通知用データクラス
 */

open class TfMessages : RealmObject() {
    /**
     * Title is the primary key, so two notifications with the same title cannot be stored as
     * separate rows.
     */
    @PrimaryKey
    var title: String = ""
    var body : String = ""
    var pushDate : String = ""
    var imageUrl: String = ""
    var targetUrl : String = ""
    var date: Date? = null

    companion object {
        const val REALM_SEARCH_DATE = "date"
    }
}

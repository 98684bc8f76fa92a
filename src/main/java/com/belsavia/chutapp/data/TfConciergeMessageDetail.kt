/*
 * Serializable message record with text fields defaulting to empty and its id carrying Realm's
 * PrimaryKey annotation.
 */
package com.belsavia.chutapp.data

import io.realm.annotations.PrimaryKey

import java.io.Serializable

class TfConciergeMessageDetail: Serializable {
    @PrimaryKey
    var userConciergeMessageId = ""
    var message = ""
    var imageUrl = ""
    var targetUrl = ""
    var sendDate = ""
    var sender = ""

}

/*
 * A followed-shop response. Its list is read from the JSON key follow_shops, next to the fields
 * inherited from TfSimpleResult. The data class equality compares only followShops.
 */
package com.belsavia.chutapp.data

import com.belsavia.chutapp.misc.decrypt
import com.belsavia.chutapp.network.NetworkCallsTf
import com.google.gson.annotations.SerializedName

data class TfFollowShop(
    @SerializedName("follow_shops")
    var followShops: List<TfFollowShopDetail>? = null
) : TfSimpleResult() {
    companion object {
        fun getFromEncryptedString(encrypted: String): TfFollowShop =
            NetworkCallsTf.gson.fromJson(decrypt(encrypted), TfFollowShop::class.java)
    }
}

/*
 * Holds one followed shop's details as a Serializable value; the Gson annotations map the keys
 * follow_flg and apparel_shop_id onto the camel-case fields.
 */
package com.belsavia.chutapp.data

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class TfFollowShopDetail(
    val id: String,
    val name: String,
    val kana: String,
    val image_url: String?,
    val tel: String,
    val map: String,
    val reservation: String,
    val blog: String,
    @SerializedName("follow_flg")
    var followFlg: String,
    @SerializedName("apparel_shop_id")
    val apparelShopId: String
) : Serializable

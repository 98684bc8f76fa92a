/*
 * A coupon list response, decrypted and then parsed by the shared Gson. Fields missing from the
 * JSON stay null.
 */
package com.belsavia.chutapp.data

import com.belsavia.chutapp.misc.decrypt
import com.belsavia.chutapp.network.NetworkCallsTf

class TfCouponDetails {

    var coupons: List<TfCoupon>? = null

    var resultCode: Int? = null

    var errCode: Int? = null

    companion object {
        fun getFromEncryptedString(encrypted: String): TfCouponDetails =
            NetworkCallsTf.gson.fromJson(decrypt(encrypted), TfCouponDetails::class.java)
    }
}

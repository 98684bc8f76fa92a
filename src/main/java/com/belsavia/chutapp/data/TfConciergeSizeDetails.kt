/*
 * A response holding concierge size records plus result and error codes. It is built by decrypting
 * a string and parsing the JSON with the shared Gson instance.
 */
package com.belsavia.chutapp.data

import com.belsavia.chutapp.misc.decrypt
import com.belsavia.chutapp.network.NetworkCallsTf

class TfConciergeSizeDetails {
    var conciergeSizes: List<TfConciergeSize>? = null

    var resultCode: Int? = null

    var errCode: Int? = null

    companion object {
        /**
         * Any list or code missing from the JSON stays null.
         */
        fun getFromEncryptedString(encrypted: String): TfConciergeSizeDetails =
            NetworkCallsTf.gson.fromJson(decrypt(encrypted), TfConciergeSizeDetails::class.java)
    }
}

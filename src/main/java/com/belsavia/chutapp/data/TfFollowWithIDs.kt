/*
 * Builds a follow result by decrypting the encrypted response and parsing it with the shared Gson
 * into nullable result and error codes.
 */
package com.belsavia.chutapp.data

import com.belsavia.chutapp.misc.decrypt
import com.belsavia.chutapp.network.NetworkCallsTf

/**
 * お気に入り情報
 */

class TfFollowWithIDs (var result_code: Int? = null, var err_code: Int? = null) {
    companion object {
        //データクラスの生成
        fun getFromEncryptedString(encrypted: String): TfFollowWithIDs =
            NetworkCallsTf.gson.fromJson(decrypt(encrypted), TfFollowWithIDs::class.java)
    }
}

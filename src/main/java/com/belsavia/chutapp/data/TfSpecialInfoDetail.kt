/*
 * Turns an encrypted feature response into a Serializable holder by decrypting it and parsing with
 * the shared Gson; topSpecialInfo stays null when missing.
 */
package com.belsavia.chutapp.data

import com.belsavia.chutapp.misc.decrypt
import com.belsavia.chutapp.network.NetworkCallsTf

import java.io.Serializable

class TfSpecialInfoDetail : Serializable {
    var topSpecialInfo: TfSpecialInfo? = null
    var resultCode: Int? = null
    var errCode: Int? = null
    
    companion object {
        //特集情報のデータクラス生成
        fun getFromEncryptedString(encrypted: String): TfSpecialInfoDetail =
            NetworkCallsTf.gson.fromJson(decrypt(encrypted), TfSpecialInfoDetail::class.java)
    }
}

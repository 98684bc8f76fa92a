/*
 * Builds a notification response by decrypting the encrypted string and letting the shared Gson
 * fill pushes and the codes; pushes stays null when absent.
 */
package com.belsavia.chutapp.data

import com.belsavia.chutapp.misc.decrypt
import com.belsavia.chutapp.network.NetworkCallsTf

class TfMessageDetails {
    companion object {
        //通知データのデータクラス生成
        fun getFromEncryptedString(encrypted: String): TfMessageDetails =
            NetworkCallsTf.gson.fromJson(decrypt(encrypted), TfMessageDetails::class.java)
    }

    var pushes: List<TfMessages>? = null
    var resultCode: Int? = null
    var errCode: Int? = null
}

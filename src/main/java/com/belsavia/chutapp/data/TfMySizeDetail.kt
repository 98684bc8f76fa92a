/*
 * Builds a size lookup response by decrypting it and letting the shared Gson fill the user's
 * TfMySize along with result and error codes.
 */
package com.belsavia.chutapp.data

import com.belsavia.chutapp.misc.decrypt
import com.belsavia.chutapp.network.NetworkCallsTf

class TfMySizeDetail {
    var user: TfMySize? = null
    var resultCode: Int? = null
    var errCode: Int? = null

    companion object {
        //パーツサイズのデータクラス生成
        fun getFromEncryptedString(encryptedString: String): TfMySizeDetail =
            NetworkCallsTf.gson.fromJson(decrypt(encryptedString), TfMySizeDetail::class.java)
    }
}

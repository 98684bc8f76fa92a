/*
 * Decrypts and parses a token response with the shared Gson into access and refresh tokens plus
 * codes; tokens start as empty strings.
 */
package com.belsavia.chutapp.data

import com.belsavia.chutapp.misc.decrypt
import com.belsavia.chutapp.network.NetworkCallsTf

class TfTokens  {
    var resultCode: Int? = null
    var errCode: Int? = null
    var accessToken: String = ""
    var refreshToken: String = ""
    
    companion object {
        //アクセストークンとリフレッシュトークンのデータクラス生成
        fun getFromEncryptedString(encryptedString: String): TfTokens =
            NetworkCallsTf.gson.fromJson(decrypt(encryptedString), TfTokens::class.java)
    }
}

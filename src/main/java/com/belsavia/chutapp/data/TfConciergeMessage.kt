/*
 * Response model holding one concierge plus its list of messages; the companion factory decrypts
 * the string first and then feeds the JSON to the shared Gson to build this class.
 */
package com.belsavia.chutapp.data

import com.belsavia.chutapp.misc.decrypt
import com.belsavia.chutapp.network.NetworkCallsTf

class TfConciergeMessage {
    var resultCode: Int ? = null
    var errCode: Int ? = null
    var concierge: TfConciergeDetail ? = null
    var conciergeMessages: List<TfConciergeMessageDetail> ? = null
    companion object {
        fun getFromEncryptedString(encrypted: String): TfConciergeMessage {
            val decrypted = encrypted.decrypt()
            return NetworkCallsTf.gson.fromJson(decrypted, TfConciergeMessage::class.java)
        }
    }
}

/*
 * Response model for a concierge list, whose companion factory decrypts a string and parses the
 * resulting JSON into this class with the shared Gson instance.
 */
package com.belsavia.chutapp.data

import com.belsavia.chutapp.misc.decrypt
import com.belsavia.chutapp.network.NetworkCallsTf

class TfConcierge {
    var resultCode: Int ? = null
    var errCode: Int ? = null
    var concierges: List<TfConciergeDetail> ? = null
    companion object {
        /**
         * Decryption runs before parsing, so the decrypted text must be JSON for this class.
         */
        fun getFromEncryptedString(encrypted: String): TfConcierge {
            val decrypted = encrypted.decrypt()
            return NetworkCallsTf.gson.fromJson(decrypted, TfConcierge::class.java)
        }
    }
}

/*
 * Base for responses that carry result and error codes, turning the numeric result code into a
 * TfResultCodes outcome.
 */
package com.belsavia.chutapp.data

open class TfSimpleResult {    //Tfデータクラスのベースとして使用するクラス
    var resultCode: Int? = null
    var errCode: Int? = null

    fun isResultCodeOk(): Boolean {
        return getResultCode == TfResultCodes.OK
    }

    val getResultCode: TfResultCodes
        get() {
            // Codes 0, 2, 3 and 4 map to named outcomes; null, 1 or any other number falls back to
            // ERROR.
            return resultCode?.let {
                when (it) {
                    0 -> TfResultCodes.OK
                    2 -> TfResultCodes.FORCED_UPDATE
                    3 -> TfResultCodes.MAINTENANCE
                    4 -> TfResultCodes.SESSION_EXPIRED
                    else -> TfResultCodes.ERROR
                }
            } ?: TfResultCodes.ERROR
        }
}

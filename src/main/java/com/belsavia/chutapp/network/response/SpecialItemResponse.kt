/*
 * Unannotated holder for a special-item result: success flag, status text, numeric code and
 * details.
 */
package com.belsavia.chutapp.network.response

import com.belsavia.chutapp.data.SpecialItemDetails

class SpecialItemResponse {
    var success: Boolean? = null
    var status: String = ""
    var statusCode: Int? = null
    var data: SpecialItemDetails? = null
}

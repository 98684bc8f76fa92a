/*
 * Reply holding a status string and one news item's details, which default to an empty
 * InfoItemDetails.
 */
package com.belsavia.chutapp.network.response

import com.belsavia.chutapp.data.InfoItemDetails

class NewsDetailedResponse {
    var status: String = ""
    var data: InfoItemDetails = InfoItemDetails()
}

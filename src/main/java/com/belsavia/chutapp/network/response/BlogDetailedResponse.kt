/*
 * Holds a blog detail reply, with a status string and non-null InfoItemDetails.
 */
package com.belsavia.chutapp.network.response

import com.belsavia.chutapp.data.InfoItemDetails

class BlogDetailedResponse {
    var status : String = ""
    var data : InfoItemDetails = InfoItemDetails()
}

/*
 * Gson reads JSON key shortid into the camel-cased shortId property.
 */
package com.belsavia.chutapp.data

import com.google.gson.annotations.SerializedName

class NewsItem {
    @SerializedName("shortid") var shortId = ""
    var publishAt = ""
    var title = ""
}

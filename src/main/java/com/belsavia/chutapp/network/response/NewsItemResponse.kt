/*
 * Reply holding a status, a list of news items that defaults to empty, and a nullable remainder.
 */
package com.belsavia.chutapp.network.response

import com.belsavia.chutapp.data.NewsItem

class NewsItemResponse {
    var status: String = ""
    var data: List<NewsItem> = emptyList()
    var remainder: Int? = null
}

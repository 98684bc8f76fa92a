/*
 * Holds one blog page; remainder defaults to null, data to empty.
 */
package com.belsavia.chutapp.network.response

import com.belsavia.chutapp.data.BlogPost

class BlogResponse {
    var status : String = ""
    var remainder : Int? = null
    var data : List<BlogPost> = listOf()
}

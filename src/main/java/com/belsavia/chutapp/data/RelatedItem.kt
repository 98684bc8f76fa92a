/*
 * Serializable entry with a name, a URL, a price kept as text, and images.
 */
package com.belsavia.chutapp.data

import java.io.Serializable

class RelatedItem: Serializable {
    var name = ""
    var url = ""
    var sellPrice = ""
    var images = listOf<GetImages>()
}

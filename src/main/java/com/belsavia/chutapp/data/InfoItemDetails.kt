/*
 * Serializable record of text fields plus BlogShop and RelatedItem lists, both empty by default.
 */
package com.belsavia.chutapp.data

import java.io.Serializable

class InfoItemDetails: Serializable {
    var shortid = ""
    var title = ""
    var publishAt = ""
    var content = ""
    var shops = emptyList<BlogShop>()
    var usingTo = emptyList<RelatedItem>()
}

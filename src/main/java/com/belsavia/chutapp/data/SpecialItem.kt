/*
 * Holder of id, url, title, link and a nullable display level.
 */
package com.belsavia.chutapp.data

class SpecialItem {
    var id = ""
    var url = ""
    var title = ""
    var link = ""
    var displayLevel: Int ? = null
}

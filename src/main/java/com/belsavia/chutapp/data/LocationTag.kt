/*
 * Plain holder of a name, a title and a nullable display level.
 */
package com.belsavia.chutapp.data

class LocationTag {
    var name = ""
    var title = ""
    var displayLevel: Int ? = null
}

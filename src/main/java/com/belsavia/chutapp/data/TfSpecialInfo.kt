/*
 * One featured item's title, body, image and link, each defaulting to empty.
 */
package com.belsavia.chutapp.data

import java.io.Serializable

class TfSpecialInfo : Serializable {
    var title: String = ""
    var body: String = ""
    var image_url: String = ""
    var target_url: String = ""
}

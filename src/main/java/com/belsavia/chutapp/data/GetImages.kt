/*
 * Serializable holder for a single URL string, empty by default.
 */
package com.belsavia.chutapp.data

import java.io.Serializable

class GetImages: Serializable{
    var url = ""
}

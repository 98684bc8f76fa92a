/*
 * GetAppKey root wrapping a single ResultSet; response stays null until parsing sets it.
 */
package com.belsavia.chutapp.network.response

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "GetAppKey" , strict = false)
class KeyResponse {

    @get:Element(name = "ResultSet")
    @set:Element(name = "ResultSet")
    var response : KeyResult? =null

}

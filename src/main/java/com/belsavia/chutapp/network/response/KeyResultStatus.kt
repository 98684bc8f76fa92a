/*
 * Maps GetStatus, which is required, plus zero or more inline Error siblings. errorInfo stays null
 * when no Error appears, so check it before iterating.
 */
package com.belsavia.chutapp.network.response

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "ResultStatus" , strict = false)
class KeyResultStatus {

    @get:Element(name = "GetStatus")
    @set:Element(name = "GetStatus")
    var statusCode : String = ""

    @get:ElementList(name = "Error" , inline = true , required = false)
    @set:ElementList(name = "Error" , inline = true , required = false)
    var errorInfo :  List<ErrorInfo>? = null

}

/*
 * Status block of a member-info reply. It holds a required GetStatus text code followed by zero or
 * more Error elements.
 */
package com.belsavia.chutapp.network.response

import java.io.Serializable
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "ResultStatus", strict = false)
class MemberInfoResultStatus : Serializable {
    @get:Element(name = "GetStatus")
    @set:Element(name = "GetStatus")
    var statusCode: String = ""

    /**
     * inline = true reads repeated Error elements directly under ResultStatus with no wrapper
     * element. When none are present, the list stays null rather than empty.
     */
    @get:ElementList(name = "Error", inline = true, required = false)
    @set:ElementList(name = "Error", inline = true, required = false)
    var errorInfo: List<ErrorInfo>? = null
}

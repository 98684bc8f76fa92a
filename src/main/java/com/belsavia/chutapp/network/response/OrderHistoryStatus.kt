/*
 * Status block of a slip-list reply, shaped like OrderDetailStatus: a required GetStatus code and
 * any errors.
 */
package com.belsavia.chutapp.network.response

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "ResultStatus", strict = false)
class OrderHistoryStatus {
    @get:Element(name = "GetStatus")
    @set:Element(name = "GetStatus")
    var statusCode: String = ""

    /**
     * Collects repeated Error elements without a wrapper; stays null when there are none.
     */
    @get:ElementList(name = "Error", inline = true, required = false)
    @set:ElementList(name = "Error", inline = true, required = false)
    var errorInfo: List<ErrorInfo>? = null
}

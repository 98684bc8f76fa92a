/*
 * Status block plus the repeated slip entries of a slip-list reply.
 */
package com.belsavia.chutapp.network.response

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "ResultSet", strict = false)
class OrderHistoryResponse {
    @get:Element(name = "ResultStatus")
    @set:Element(name = "ResultStatus")
    var successResult: OrderHistoryStatus? = null

    /**
     * Inline, so every sibling Result element becomes one OrderHistoryItem in document order; with
     * none present the list stays null, not empty.
     */
    @get:ElementList(name = "Result", inline = true, required = false)
    @set:ElementList(name = "Result", inline = true, required = false)
    var orderHistoryDetails: List<OrderHistoryItem>? = null
}

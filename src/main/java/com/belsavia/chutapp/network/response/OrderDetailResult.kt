/*
 * Pairs the status block of a slip-detail reply with its optional order body.
 */
package com.belsavia.chutapp.network.response

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "ResultSet", strict = false)
class OrderDetailResult {
    @get:Element(name = "ResultStatus")
    @set:Element(name = "ResultStatus")
    var successResult: OrderDetailStatus? = null

    /**
     * Stays null when the reply has no Result element.
     */
    @get:Element(name = "Result", required = false)
    @set:Element(name = "Result", required = false)
    var orderDetailResult: OrderDetail? = null
}

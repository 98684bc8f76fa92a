/*
 * Root of a GetSlipList reply, holding its required ResultSet as an OrderHistoryResponse.
 */
package com.belsavia.chutapp.network.response

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "GetSlipList", strict = false)
class OrderHistory {
    @get:Element(name = "ResultSet")
    @set:Element(name = "ResultSet")
    var response: OrderHistoryResponse? = null
}

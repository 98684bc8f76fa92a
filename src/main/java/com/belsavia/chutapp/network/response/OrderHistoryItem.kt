/*
 * One entry of a slip-list reply, carrying only its required CpUniqueSlipNo as text.
 */
package com.belsavia.chutapp.network.response

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "Result", strict = false)
class OrderHistoryItem {
    @get:Element(name = "CpUniqueSlipNo")
    @set:Element(name = "CpUniqueSlipNo")
    var slipNumber: String = ""
}

/*
 * One line item of a slip detail: name, item code, colour, size and tax-inclusive unit price, all
 * read as text.
 */
package com.belsavia.chutapp.network.response

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "Result", strict = false)
class OrderItem {
    /**
     * Every element in this class is optional, so a missing one leaves an empty string rather than
     * failing the whole OrderDetail parse.
     */
    @get:Element(name = "ItemName", required = false)
    @set:Element(name = "ItemName", required = false)
    var itemName: String = ""

    @get:Element(name = "ItemCd", required = false)
    @set:Element(name = "ItemCd", required = false)
    var itemCode: String = ""

    @get:Element(name = "ColorCd", required = false)
    @set:Element(name = "ColorCd", required = false)
    var itemColor: String = ""

    @get:Element(name = "SizeCd", required = false)
    @set:Element(name = "SizeCd", required = false)
    var itemSize: String = ""

    @get:Element(name = "UnitPriceInTax", required = false)
    @set:Element(name = "UnitPriceInTax", required = false)
    var itemPriceWithTax: String = ""
}

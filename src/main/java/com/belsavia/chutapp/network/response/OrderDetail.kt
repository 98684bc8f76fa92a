/*
 * Maps the Result element of a slip-detail reply into one order: shop, slip date, item count,
 * points, tax-inclusive total and up to 21 line items. Simple XML fills each property through its
 * annotated getter and setter, and strict = false lets unknown elements pass. Line items arrive as
 * separately named elements DetailNo0 to DetailNo20, each bound to its own nullable slot, and
 * itemNonNullList gathers the ones present in index order for callers. convertDate is a separate
 * helper that reformats the slipDate text for display.
 */
package com.belsavia.chutapp.network.response

import java.text.SimpleDateFormat

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "Result", strict = false)
class OrderDetail {
    /**
     * Like the other elements without required = false, DetailNum is required, so a reply lacking
     * it fails deserialization instead of leaving null here.
     */
    @get:Element(name = "DetailNum")
    @set:Element(name = "DetailNum")
    var numOfItems: Int? = null

    @get:Element(name = "ShopName")
    @set:Element(name = "ShopName")
    var shopName: String = ""

    @get:Element(name = "SlipDate")
    @set:Element(name = "SlipDate")
    var slipDate: String = ""

    companion object {
        // Turns a "yyyy/MM/dd HH:mm:ss" slip date into "yyyy.MM.dd"
        fun convertDate(slipDate: String): String {
            // Parsing uses the default locale and time zone and throws ParseException when the
            // text does not start with the full date-and-time pattern; the time part is read only
            // to accept the input and does not appear in the output pattern.
            val date = SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(slipDate)
            return SimpleDateFormat("yyyy.MM.dd").format(date)
        }
    }

    /**
     * Kept as raw text, unlike usedPoints, so no numeric conversion happens when the reply is
     * read.
     */
    @get:Element(name = "GrantPoint")
    @set:Element(name = "GrantPoint")
    var gainedPoints: String = ""

    /**
     * Optional: when UsePoint is absent the setter is never called and the value stays 0.
     */
    @get:Element(name = "UsePoint", required = false)
    @set:Element(name = "UsePoint", required = false)
    var usedPoints: Int = 0

    @get:Element(name = "AmountTotalInTax")
    @set:Element(name = "AmountTotalInTax")
    var totalPurchaseWithTax: String = ""

    var listNonNull: List<OrderItem>? = null

    /**
     * Rebuilt on every access from the 21 slots in DetailNo order with absent ones removed, so
     * changing the returned list leaves the slots untouched; for example, if only DetailNo0 and
     * DetailNo3 came back, the result is [item00, item03] with size 2.
     */
    val itemNonNullList: MutableList<OrderItem>
        get() = mutableListOf(item00, item01, item02, item03, item04, item05, item06,
            item07, item08, item09, item10, item11, item12, item13, item14, item15, item16,
            item17, item18, item19, item20).filterNotNull().toMutableList()

    /**
     * Each DetailNoN slot is optional and stays null when its element is missing.
     */
    @get:Element(name = "DetailNo0", required = false)
    @set:Element(name = "DetailNo0", required = false)
    var item00: OrderItem? = null

    @get:Element(name = "DetailNo1", required = false)
    @set:Element(name = "DetailNo1", required = false)
    var item01: OrderItem? = null

    @get:Element(name = "DetailNo2", required = false)
    @set:Element(name = "DetailNo2", required = false)
    var item02: OrderItem? = null

    @get:Element(name = "DetailNo3", required = false)
    @set:Element(name = "DetailNo3", required = false)
    var item03: OrderItem? = null

    @get:Element(name = "DetailNo4", required = false)
    @set:Element(name = "DetailNo4", required = false)
    var item04: OrderItem? = null

    @get:Element(name = "DetailNo5", required = false)
    @set:Element(name = "DetailNo5", required = false)
    var item05: OrderItem? = null

    @get:Element(name = "DetailNo6", required = false)
    @set:Element(name = "DetailNo6", required = false)
    var item06: OrderItem? = null

    @get:Element(name = "DetailNo7", required = false)
    @set:Element(name = "DetailNo7", required = false)
    var item07: OrderItem? = null

    @get:Element(name = "DetailNo8", required = false)
    @set:Element(name = "DetailNo8", required = false)
    var item08: OrderItem? = null

    @get:Element(name = "DetailNo9", required = false)
    @set:Element(name = "DetailNo9", required = false)
    var item09: OrderItem? = null

    @get:Element(name = "DetailNo10", required = false)
    @set:Element(name = "DetailNo10", required = false)
    var item10: OrderItem? = null

    @get:Element(name = "DetailNo11", required = false)
    @set:Element(name = "DetailNo11", required = false)
    var item11: OrderItem? = null

    @get:Element(name = "DetailNo12", required = false)
    @set:Element(name = "DetailNo12", required = false)
    var item12: OrderItem? = null

    @get:Element(name = "DetailNo13", required = false)
    @set:Element(name = "DetailNo13", required = false)
    var item13: OrderItem? = null

    @get:Element(name = "DetailNo14", required = false)
    @set:Element(name = "DetailNo14", required = false)
    var item14: OrderItem? = null

    @get:Element(name = "DetailNo15", required = false)
    @set:Element(name = "DetailNo15", required = false)
    var item15: OrderItem? = null

    @get:Element(name = "DetailNo16", required = false)
    @set:Element(name = "DetailNo16", required = false)
    var item16: OrderItem? = null

    @get:Element(name = "DetailNo17", required = false)
    @set:Element(name = "DetailNo17", required = false)
    var item17: OrderItem? = null

    @get:Element(name = "DetailNo18", required = false)
    @set:Element(name = "DetailNo18", required = false)
    var item18: OrderItem? = null

    @get:Element(name = "DetailNo19", required = false)
    @set:Element(name = "DetailNo19", required = false)
    var item19: OrderItem? = null

    @get:Element(name = "DetailNo20", required = false)
    @set:Element(name = "DetailNo20", required = false)
    var item20: OrderItem? = null
}

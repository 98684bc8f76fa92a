/*
 * Wraps status and key results. ResultStatus is required, so parsing fails without it, while
 * Result is optional and leaves keys null.
 */
package com.belsavia.chutapp.network.response

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "ResultSet" , strict = false)
class KeyResult {

    @get:Element(name = "ResultStatus")
    @set:Element(name = "ResultStatus")
    var statusResult : KeyResultStatus? =null

    @get:Element(name = "Result", required = false)
    @set:Element(name = "Result", required = false)
    var keys : KeyObject ? =null

}

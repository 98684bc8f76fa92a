/*
 * Holds the ResultSet of a member-id lookup. ResultStatus must be present for parsing to succeed,
 * while an absent Result leaves memberIdInfo null.
 */
package com.belsavia.chutapp.network.response

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "ResultSet", strict = false)
class MemberIdResult
{
    @get:Element(name = "ResultStatus")
    @set:Element(name = "ResultStatus")
    var successResult: MemIdResultStatus? = null

    @get:Element(name = "Result", required = false)
    @set:Element(name = "Result", required = false)
    var memberIdInfo: MemberIdInfo? = null
}

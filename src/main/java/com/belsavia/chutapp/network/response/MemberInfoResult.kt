/*
 * Holds the ResultSet of a member-info lookup. Parsing fails without ResultStatus, but Result is
 * optional, so memberDetails stays null when the reply carries no member.
 */
package com.belsavia.chutapp.network.response

import java.io.Serializable
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "ResultSet", strict = false)
class MemberInfoResult:
    Serializable
{
    @get:Element(name = "ResultStatus")
    @set:Element(name = "ResultStatus")
    var successResult: MemberInfoResultStatus? = null

    @get:Element(name = "Result", required = false)
    @set:Element(name = "Result", required = false)
    var memberDetails: MemberDetails? = null
}

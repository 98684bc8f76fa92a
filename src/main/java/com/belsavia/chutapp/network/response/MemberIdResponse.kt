/*
 * Root GetMemberId envelope; response stays null unless parsing fills it from ResultSet.
 */
package com.belsavia.chutapp.network.response

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "GetMemberId", strict = false)
class MemberIdResponse {
    @get:Element(name = "ResultSet")
    @set:Element(name = "ResultSet")
    var response: MemberIdResult? = null
}

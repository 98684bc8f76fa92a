/*
 * Holds the Result element of a member-id lookup, keeping only the required member number and
 * ignoring other elements.
 */
package com.belsavia.chutapp.network.response

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "Result", strict = false)
class MemberIdInfo {
    @get:Element(name = "NetShopMemberId9999")
    @set:Element(name = "NetShopMemberId9999")
    var memberId: String = ""
}

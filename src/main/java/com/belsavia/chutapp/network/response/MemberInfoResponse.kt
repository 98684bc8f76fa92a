/*
 * Root GetMemberInfoWithPinCd envelope. It is Serializable like the classes beneath it, so the
 * whole parsed tree supports Java serialization.
 */
package com.belsavia.chutapp.network.response

import java.io.Serializable
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "GetMemberInfoWithPinCd", strict = false)
class MemberInfoResponse :
    Serializable
{
    @get:Element(name = "ResultSet")
    @set:Element(name = "ResultSet")
    var response: MemberInfoResult? = null
}

/*
 * Maps one XML Error element's Code and Message children. With strict=false, any other children
 * are ignored. Both fields default to empty strings.
 */
package com.belsavia.chutapp.network.response

import java.io.Serializable

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "Error", strict = false)
class ErrorInfo : Serializable {

    @get:Element(name = "Code")
    @set:Element(name = "Code")
    var code: String = ""

    @get:Element(name = "Message")
    @set:Element(name = "Message")
    var errorMsg: String = ""

}

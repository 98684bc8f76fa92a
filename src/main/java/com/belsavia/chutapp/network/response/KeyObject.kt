/*
 * Maps the Result element's AppLoginKey1 and AppLoginKey2, which getMemberId later takes; other
 * children are ignored.
 */
package com.belsavia.chutapp.network.response

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "Result", strict = false)
class KeyObject {

    @get:Element(name = "AppLoginKey1")
    @set:Element(name = "AppLoginKey1")
    var key1: String = ""

    @get:Element(name = "AppLoginKey2")
    @set:Element(name = "AppLoginKey2")
    var key2: String = ""

}

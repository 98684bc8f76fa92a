/*
 * Follow and unfollow actions expressed as the string codes "1" and "0".
 */
package com.belsavia.chutapp.enums

enum class FollowShopType(val string: String) {
    FOLLOW_SHOP("1"),
    UN_FOLLOW_SHOP("0")
}

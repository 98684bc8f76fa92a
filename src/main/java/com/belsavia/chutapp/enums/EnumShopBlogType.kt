/*
 * Shop blog listing kinds, each carrying a numeric code from 1 to 3.
 */
package com.belsavia.chutapp.enums

enum class EnumShopBlogType(val int: Int) {
    FOLLOW_SHOP(1),
    ALL_SHOP(2),
    LIKE(3)
}

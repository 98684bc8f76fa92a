/*
 * A concierge sizing visit record with optional body measurements and a memo. type marks a real
 * row (DATA_TYPE) or an empty placeholder (EMPTY_TYPE), and it defaults to a real row.
 */
package com.belsavia.chutapp.data

import com.belsavia.chutapp.misc.formatTfDateShort

data class TfConciergeSize(
    val id: String = "",
    val visitDate: String = "",
    val followShopName: String = "",
    val conciergeName: String = "",
    val bust: String? = null,
    val under: String? = null,
    val west: String? = null,
    val hip: String? = null,
    val visitMemo: String? = null,
    val type:Int = DATA_TYPE
) {
    /**
     * Formatted from visitDate on every read, so it is never stored.
     */
    val visitedDateFormatted: String
        get() = formatTfDateShort(visitDate)

    /**
     * This flag is declared in the class body, so equals, hashCode and copy ignore it.
     */
    var isExpanded = false

    companion object {
        const val DATA_TYPE = 0
        const val EMPTY_TYPE = 1
    }
}

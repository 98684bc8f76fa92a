/*
 * Wraps a nullable list of SpecialItem entries, null until assigned.
 */
package com.belsavia.chutapp.data

class SpecialItemDetails {
    var images: List<SpecialItem> ? = null
}

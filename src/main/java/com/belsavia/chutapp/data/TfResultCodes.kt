/*
 * Outcomes that TfSimpleResult derives from a numeric server result code.
 */
package com.belsavia.chutapp.data

enum class TfResultCodes {
    OK,
    ERROR,
    FORCED_UPDATE,
    MAINTENANCE,
    SESSION_EXPIRED
}

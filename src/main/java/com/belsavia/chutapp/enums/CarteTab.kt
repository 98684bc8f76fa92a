/*
 * Names the two tabs of the carte view: MY_SIZE and CONCIERGE.
 */
package com.belsavia.chutapp.enums

enum class CarteTab{
    MY_SIZE,
    CONCIERGE
}

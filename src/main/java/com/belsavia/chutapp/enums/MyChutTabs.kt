/*
 * Four tabs with positions 0 to 3 in declaration order, each paired with drawables for its
 * selected and unselected icon.
 */
package com.belsavia.chutapp.enums

import com.belsavia.chutapp.R

enum class MyChutTabs(val position: Int, val selectedImageRes: Int, val unSelectedImageRes: Int) {
    CARD(0, R.drawable.ic_card_select, R.drawable.ic_card_not_select),
    MESSAGE(1, R.drawable.ic_message_select, R.drawable.ic_message_not_select),
    SALON(2, R.drawable.ic_salon_select, R.drawable.ic_salon_not_select),
    LOG(3, R.drawable.ic_log_select, R.drawable.ic_log_not_select)
}

/*
 * Member ranks from highest to lowest, each holding its display name, the next rank's label,
 * header and status-bar drawables, and amountNext. PLATINUM, as the top rank, has amountNext 0 and
 * a message in place of a next rank name. OTHER reuses BLUE's drawables and amount but shows
 * "Blue" for both stages.
 */
package com.belsavia.chutapp.enums

import com.belsavia.chutapp.R

enum class MemberRank(val currentStage: String, val nextStage: String, val header: Int, val statusBar: Int, val amountNext: Int) {

    PLATINUM("PLATINUM", "現在最高ランクです。", R.drawable.members_card_header_platinum, R.drawable.members_card_status_bar_platinum, 0),
    GOLD("GOLD", "PLATINUM", R.drawable.members_card_header_gold, R.drawable.members_card_status_bar_gold, 100000),
    SILVER("SILVER", "GOLD", R.drawable.members_card_header_silver, R.drawable.members_card_status_bar_silver, 50000),
    BRONZE("BRONZE", "SILVER", R.drawable.members_card_header_bronze, R.drawable.members_card_status_bar_bronze, 30000),
    BLUE("BLUE", "BRONZE", R.drawable.members_card_header_blue, R.drawable.members_card_status_bar_blue, 10000),
    OTHER("Blue", "Blue", R.drawable.members_card_header_blue, R.drawable.members_card_status_bar_blue, 10000)
}

/*
 * Immutable data class bundling a PromptEnums value, a FollowShopType and a shop id.
 */
package com.belsavia.chutapp.data

import com.belsavia.chutapp.enums.FollowShopType
import com.belsavia.chutapp.eventbus.PromptEnums

data class FollowStatus(val en: PromptEnums, val type: FollowShopType, val apparelShopId: String)

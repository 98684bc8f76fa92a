/*
 * Unannotated holder for a shop-list result: success flag, status text and ChutShop list.
 */
package com.belsavia.chutapp.network.response

import com.belsavia.chutapp.data.ChutShop

class ShopListResponse {
    var success: Boolean? = null
    var status: String = ""
    var data: List<ChutShop>? = null
}

/*
 * A data class whose fields are all nullable Strings that default to null.
 */
package com.belsavia.chutapp.data

data class FollowShopCache(
    var apparelShopId: String? = null,
    var followFlg: String? = null,
    var id: String? = null,
    var reservation: String? = null,
    var blog: String? = null
)

/*
 * A plain shop model that is not stored in Realm. Numeric fields are nullable and stay null when
 * unknown. The status codes are PUBLIC (1) and UNPUBLIC (3).
 */
package com.belsavia.chutapp.data

class ChutShop {

    companion object{
        const val PUBLIC = 1
        const val UNPUBLIC =3
    }
    var name: String = ""
    var id: String = ""
    var phoneticName: String = ""
    var englishName: String = ""
    var locationId: String = ""
    var displayLevel: Int? = null
    var zipcode: String = ""
    var address1: String = ""
    var address2: String = ""
    var openHours: String = ""
    var tel: String = ""
    var imageUrl: String = ""
    var latitude: Double? = null
    var longitude: Double? = null
    var tags: List<LocationTag>? = null
    var statusId: Int? = null
}

package com.belsavia.chutapp.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class CarteInfo : RealmObject() {

    @PrimaryKey
    var memberId: String = ""

    var bust: String = ""

    var under: String = ""

    var hip: String = ""

    var waist: String = ""

    var memo: String = ""

    /**
     * A dash-only field counts as empty: bust "--" with the rest blank gives false, and bust "80"
     * gives true.
     */
    fun canBeSaved()                =
        listOf(
            bust,
            under,
            hip,
            waist,
            memo
        )
            .map {
                 // Removes every dash, so "8-0" becomes "80".
                 it.replace("-","")
            }
            .any {   //return true if any of the bust | under | hip | waist | memo is not blank once "-" is removed
                !it.isBlank()
            }

}

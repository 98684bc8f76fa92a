package com.belsavia.chutapp.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.text.SimpleDateFormat

open class TfConciergeRealm: RealmObject() {
    @PrimaryKey
    open var userConciergeId: String = ""
    open var sendDate: String = ""

    // True if an entry in the list has the same id and an older send date; a parse failure ends the check
    fun isNewerThan(list: List<TfConciergeRealm>, sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")): Boolean {
        if (list.isEmpty())
            return false

        try {
            list.iterator().forEach { item ->
                val myDate = sdf.parse(sendDate)
                val itemDate = sdf.parse(item.sendDate)
                // Equal dates do not count; only a strictly later own date returns true.
                if (this.userConciergeId == item.userConciergeId && myDate.after(itemDate)){
                    return true
                }
            }
        }catch (e: Exception){
            // A parse failure ends the scan, so entries after the bad one are never checked.
            return false
        }
        return false
    }
}

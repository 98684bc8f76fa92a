/*
 * Maps the Result element of a member-info reply onto a Realm object, reading each field by
 * element name through Simple XML annotations on its getters and setters. Only the member number
 * and name are required; every other element may be missing and then keeps its default. Stored
 * records are keyed by card number. The helper methods turn the raw text fields into display text:
 * they reformat dates, group yen amounts, and map the rank id to MemberRank.
 */
package com.belsavia.chutapp.network.response

import com.belsavia.chutapp.enums.MemberRank
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.Serializable
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * strict = false lets the parser skip child elements that have no matching property, instead of
 * failing on them.
 */
@Root(name = "Result", strict = false)
open class MemberDetails: RealmObject(),
    Serializable
{
    // 会員番号
    @get:Element(name = "NetShopMemberId9999")
    @set:Element(name = "NetShopMemberId9999")
    var membersId: String = ""

    // member name
    @get:Element(name = "Name")
    @set:Element(name = "Name")
    var name: String = ""

    // When the element is absent the value stays 0, which getCurrentRankEnum turns into BLUE.
    @get:Element(name = "MemberRankId", required = false)
    @set:Element(name = "MemberRankId", required = false)
    var currentRankId: Int = 0 // 10 platinum, 11 gold, 12 silver, 13 bronze

    // 次のランク情報
    @get:Element(name = "NextRank", required = false)
    @set:Element(name = "NextRank", required = false)
    var nextRank: String = ""

    @get:Element(name = "NextMemberRankId", required = false)
    @set:Element(name = "NextMemberRankId", required = false)
    var nextRankId: String = ""

    // 次のランクまで
    @get:Element(name = "MemberRankUpNextAmount", required = false)
    @set:Element(name = "MemberRankUpNextAmount", required = false)
    var amountYenToRankUp: String = ""

    // 現在のランク累計
    @get:Element(name = "TotalPurchaseAmountForRankUpdate", required = false)
    @set:Element(name = "TotalPurchaseAmountForRankUpdate", required = false)
    var amountYenToDate: String = ""

    // 保有ポイント
    @get:Element(name = "EffectivePoint", required = false)
    @set:Element(name = "EffectivePoint", required = false)
    var points: String = ""

    // 失効期限切れポイント
    @get:Element(name = "ExceptInvalidPoint", required = false)
    @set:Element(name = "ExceptInvalidPoint", required = false)
    var pointsToExpire: String = ""

    // 失効期限切れポイントの失効期限
    @get:Element(name = "ExceptInvalidDate", required = false)
    @set:Element(name = "ExceptInvalidDate", required = false)
    var pointExpirationDate: String = ""

    // 初回購入日
    @get:Element(name = "FirstPurchaseDate", required = false)
    @set:Element(name = "FirstPurchaseDate", required = false)
    var firstPurchase: String = ""

    // 誕生日
    @get:Element(name = "Birthday", required = false)
    @set:Element(name = "Birthday", required = false)
    var birthday: String = ""

    // 入会日付
    @get:Element(name = "AdmissionDatetime", required = false)
    @set:Element(name = "AdmissionDatetime", required = false)
    var admissionDateTime: String = ""

    // This is the Realm primary key, and PRIMARY_KEY below names it, so two records with the same
    // card number cannot both be stored.
    @get:Element(name = "RealShopCardNo", required = false)
    @set:Element(name = "RealShopCardNo", required = false)
    @PrimaryKey
    var barcodeNumber: String = ""

    // Only the ids 10 to 13 map to named ranks. Every other value, including the default 0, falls
    // through to BLUE.
    fun getCurrentRankEnum() : MemberRank {
        return when(currentRankId) {
            10 -> MemberRank.PLATINUM
            11 -> MemberRank.GOLD
            12 -> MemberRank.SILVER
            13 -> MemberRank.BRONZE
            else -> MemberRank.BLUE
        }
    }

    // Reparses slash-separated text and writes it back with dots, so "2023/01/05" becomes
    // "2023.01.05". Both formatters use the same default time zone, so the day does not shift.
    // Blank input gives "", and non-blank text that cannot be parsed makes parse throw to the
    // caller.
    fun formatDate(string: String) : String {
        if (string.isNotBlank()) {
            // source "2023/01/01"
            val sdf = SimpleDateFormat("yyyy/MM/dd")
            val resultDate = sdf.parse(string)
            val sdf2 = SimpleDateFormat("yyyy.MM.dd")
            return sdf2.format(resultDate)
        } else {
            return ""
        }
    }

    // Returns the first day of the month after the current device time. The add rolls December
    // over into the next year. The add may clamp the day on a long month, but setting day 1
    // afterwards makes that irrelevant.
    fun getCardRenewal() : String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.MONTH, 1)
        calendar.set(Calendar.DAY_OF_MONTH, 1)

        val sdf2 = SimpleDateFormat("yyyy.MM.dd")
        return sdf2.format(calendar.time)
    }

    // Exactly "0" means no further rank to reach. Any other text is parsed as a double and grouped
    // with US separators, so "12345" gives "¥12,345" and "1234.5" gives "¥1,234.5". Blank or
    // non-numeric text throws NumberFormatException, and the catch turns that into "". Text such
    // as "0.0" is not equal to "0", so it gives "¥0".
    fun getAmountUntilNext() : String {
        try {
            if (amountYenToRankUp == "0") {
                return "現在最高ランクです。"
            }
            val amount = amountYenToRankUp.toDouble()
            return "¥" + NumberFormat.getNumberInstance(Locale.US).format(amount)
        } catch (e : Exception) {
            return ""
        }
    }

    fun getUserNextRank() : String {
        // Same "0" rule as getAmountUntilNext, so both texts agree on top rank.
        if (amountYenToRankUp == "0") {
            return "現在最高ランクです。"
        }
        // Returned as received, which may be "" when the element was absent.
        return nextRank
    }

    // Returns the month as 1 to 12, so "2023/01/01" gives 1. Blank or unparseable text gives null.
    // The parser is lenient by default, so "2023/13/01" rolls over to the next January and also
    // gives 1.
    fun getBirthMonth() : Int? {
        try {
            if (birthday.isNotBlank()) {
                // source "2023/01/01"
                val sdf = SimpleDateFormat("yyyy/MM/dd")
                val birthdayDate = sdf.parse(birthday)
                val sdf2 = SimpleDateFormat("MM")
                val monthString = sdf2.format(birthdayDate)
                return monthString.toInt()
            } else {
                return null
            }
        } catch (e : Exception) {
            return null
        }
    }

    // These strings must match the property names exactly for Realm field queries, so renaming
    // either property without updating them breaks those lookups.
    companion object {
        const val PRIMARY_KEY = "barcodeNumber"
        const val MEMBER_ID = "membersId"
    }
}

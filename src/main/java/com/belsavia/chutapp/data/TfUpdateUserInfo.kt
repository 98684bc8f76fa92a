/*
 * Builds a user-update payload as JSON object text and passes it through encrypt. Every value,
 * including the numeric ones, is wrapped in quotes as a string. Only encryptedString and
 * memRankString are public.
 */
package com.belsavia.chutapp.data

import com.belsavia.chutapp.misc.encrypt
import java.text.SimpleDateFormat
import java.util.Date

class TfUpdateUserInfo(accessToken: String, fcmToken: String, private val birthMonth: Int?, becameMemberDate:Date, firstPurchaseDate:String?, memberRankId:Int,barcodeNumber:String) {
    //birthMonth is optional
    private val admissionDatetime =SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(becameMemberDate)
    private val admissionDateString = "\"admission_datetime\":" + "\"" +admissionDatetime+"\""
    private val accessTokenString = "\"access_token\":" + "\"" + accessToken + "\""
    private val fcmTokenString = "\"push_token\":" + "\"" + fcmToken + "\""
    private val birthMonthString = birthMonth?.let { "\"birthmonth\":" + "\"" + birthMonth + "\"" }
    private val firstPurchaseString = firstPurchaseDate?.let { "\"first_purchase_date\":" + "\"" + firstPurchaseDate + "\"" }
    val memRankString = "\"member_rank_id\":" + "\"" + memberRankId + "\""
    private val realShopCardNo = "\"real_shop_card_no\": \"${barcodeNumber}\""
    /**
     * The filter drops the null birthmonth and first_purchase_date entries, so with both absent
     * the object holds five comma-joined keys.
     */
    val encryptedString: String = encrypt("{" + listOf(accessTokenString, fcmTokenString, birthMonthString,admissionDateString, firstPurchaseString,memRankString,this.realShopCardNo).filter { !it.isNullOrBlank() }.joinToString(",")+"}")
}

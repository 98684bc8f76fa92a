/*
 * Shared helpers and constants: a process-wide follow-shop cache, string identifiers, a Code 39
 * barcode renderer, a date reformatter, and a builder that turns marked-up text into clickable
 * links. The methods are independent and fall back to null or the input text when parsing fails.
 */
package com.belsavia.chutapp.misc

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import com.belsavia.chutapp.data.FollowShopCache
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.Code39Writer

import java.text.SimpleDateFormat
import java.util.regex.Pattern

object UtilityObj {

    /**
     * One mutable instance shared by every caller, because UtilityObj is an object; reassigning it
     * replaces the cache for all of them.
     */
    var followShopCache: FollowShopCache = FollowShopCache()

    const val SYMBOL_ARROW_RIGHT = ">"

    const val ENCRYPT_KEY = "YOUR_32_CHAR_ENCRYPTION_KEY_HERE"
    const val ENCRYPT_IV = "YOUR_IV_16_CHARS"

    const val CARTE = "carte"
    const val LOG = "log"
    const val FIND_SHOP = "findshop"
    const val MY_CARD = "mycard"
    const val MANUAL = "manual"
    const val SHOP_BLOG = "shopblog"
    const val MESSAGE = "message"
    const val SPECIAL = "special"
    const val INFO = "info"

    const val SP_CHUT_APP = "generalValues"
    const val SP_KEY_NOTICE_SEEN = "notice_seen"
    const val SP_KEY_SESSION_TOKEN = "sessionToken"
    const val SP_KEY_FIRST_LOGIN = "firstLogin"

    const val SP_KEY_IS_LOGGED_IN = "isLoggedIn"
    const val SP_KEY_MEMBER_ID = "memberId"
    const val SP_KEY_MEMBER_NAME = "memberNameFull"

    const val SP_IS_USER_INFO_UPDATED = "is_user_info_updated"

    const val SP_FIREBASE_TOKEN = "firebaseUserToken"
    const val SP_HAS_UNREAD_MSG = "pleaseReadMsg"

    const val SP_LAST_PUSH_RECEIVED_EPOCH = "systemTime"

    /**
     * Renders code as a 1200x200 Code 39 barcode, copying each matrix cell into a black or white
     * pixel. If encode throws, the error is printed and null is returned, because the bitmap is
     * assigned only after encoding succeeds.
     */
    fun getBarcode(code: String): Bitmap? {

        val writer = Code39Writer()
        var bitmap: Bitmap? = null
        try {
            val bitMatrix: BitMatrix = writer.encode(code, BarcodeFormat.CODE_39, 1200,200)
            bitmap = Bitmap.createBitmap(1200, 200, Bitmap.Config.ARGB_8888)
            for (x in 0..1199) {
                for (y in 0..199) {
                    bitmap.setPixel(x,y, if (bitMatrix.get(x,y)) Color.BLACK else Color.WHITE)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return bitmap
    }

    /**
     * Parses a timestamp with a numeric zone offset and reformats it as year.month.day in the
     * device's default time zone, so the day can differ from the one written in the input. If
     * parsing fails, the input is returned unchanged.
     */
    fun transformDate(publishAt: String): String {

        var publish = publishAt

        // タイムゾーン付きの日時を yyyy.MM.dd 形式に変換する
        try {
            val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(publishAt)
            publish = SimpleDateFormat("yyyy.MM.dd").format(date)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        return publish
    }

    /**
     * Strips the del1 and del2 markers from aString and makes the text between each pair a link
     * that opens in a viewer. pattern is used only to count links and to check that at least one
     * exists; the text is expected to hold one marker pair per match, in order.
     */
    fun makeSomeUrls(aString: String, pattern: Pattern, del1: String, del2: String): SpannableString  {


        val matcher = pattern.matcher(aString)
        val regex = pattern.toRegex()
        val matchResult = regex.findAll(aString)
        val urlCount: Int = matchResult.count()
        val urls = ArrayList<String>()
        val starts = ArrayList<Int>()

        if(matcher.find()) {
            var remaining = aString
            // Example: for "see [a] and [b]" with del1 "[" and del2 "]", the first pass gives
            // start 4 and url "a", and remaining becomes " and [b]". The second pass measures "see
            // [a] and " without its markers, giving start 10 and url "b".
            repeat(urlCount) {
                // where the link starts once the markers are stripped
                starts.add((aString.dropLast(remaining.length) + remaining.substringBefore(del1))
                    .replace(del1, "").replace(del2, "").length)
                urls.add(remaining.substringAfter(del1).substringBefore(del2))
                remaining = remaining.substringAfter(del2)
            }

            val replaceString = aString.replace(del1, "").replace(del2,"")

            val spannable = SpannableString(replaceString)

            // Spans are placed on the marker-free text, so "see a and b" gets links over [4,5) and
            // [10,11).
            repeat(urlCount) {
                val start = starts[it]
                val end = start + urls[it].length

                spannable.setSpan(
                    object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            // 指定URLのページを開く
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urls[it]))
                            // Starts the viewer only if some app can handle the URL, so an
                            // unresolvable link does nothing instead of throwing.
                            if (intent.resolveActivity(widget.context.packageManager) != null) {
                                widget.context.startActivity(intent)
                            }
                        }

                        // テキストスタイルをかえる(色、アンダーラインの有無)
                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = true // アンダーラインを表示させるならtrue
                            ds.color = Color.parseColor("#5D99B1") // 文字色を変更
                        }
                    },
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }

            return spannable
        } else {
            return SpannableString(aString)
        }
    }

}

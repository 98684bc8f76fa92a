/*
 * Collects a user's size entries and, at construction, joins the access token and four
 * measurements into one JSON object string, then encrypts it; the other values are kept but left
 * out of that string.
 */
package com.belsavia.chutapp.data

import com.belsavia.chutapp.misc.encrypt

import java.io.Serializable

/**
 * サイズ登録や修正で登録に使用するデータクラス
 */

class TfMySize(accessToken: String?, val bust: String?, val under: String?, val west: String?, val hip: String?, var bra: String?, var dress_easy_bra: String?, var bone_check: String?, var body_type: String?, var personal_color: String?) :
    Serializable {
    /**
     * Each part is a quoted key-value pair; a null argument is written as the text null, so bust =
     * null gives "bust":"null".
     */
    private val _accessToken: String = "\"access_token\":\"${accessToken}\""
    private val _bust: String = "\"bust\":\"${bust}\""
    private val _under: String = "\"under\":\"${under}\""
    private val _west: String = "\"west\":\"${west}\""
    private val _hip: String = "\"hip\":\"${hip}\""
    /**
     * Computed once during construction, so later changes to bra or the other var fields never
     * alter it.
     */
    val encryptedString = encrypt(
        listOf<String>(_accessToken, _bust, _under, _west, _hip).joinToString(",", "{", "}")
    )
}

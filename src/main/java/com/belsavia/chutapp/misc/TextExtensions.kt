package com.belsavia.chutapp.misc

import android.widget.EditText

import java.text.NumberFormat
import java.util.Locale

/**
 * Full-width (zenkaku) characters: everything outside ASCII and the half-width katakana block.
 */
fun Char.isFullSize(): Boolean = code !in 0x00..0x7F && code !in 0xFF61..0xFF9F

// 入力欄の文字を小文字にする
fun EditText.lowerCase() {
    setText(text.toString().lowercase(Locale.ROOT))
}

/**
 * "12345" formats as "¥12,345", like MemberDetails.getAmountUntilNext. A non-numeric amount gives "".
 */
fun String.formatToYen(): String = try {
    "¥" + NumberFormat.getNumberInstance(Locale.US).format(toDouble())
} catch (e: Exception) {
    ""
}

/**
 * "12345" formats as "12,345pt". A non-numeric value gives "".
 */
fun String.formatPoints(): String = try {
    NumberFormat.getNumberInstance(Locale.US).format(toDouble()) + "pt"
} catch (e: Exception) {
    ""
}

// いずれかの接頭辞で始まるか
fun String.startsWithPrefix(vararg prefixes: String): Boolean = prefixes.any { startsWith(it) }

/*
 * Reformats Tf date-time strings into three display patterns and returns the input unchanged when
 * it can't be parsed.
 */
package com.belsavia.chutapp.misc

import java.text.SimpleDateFormat

// Tfの日時 (yyyy-MM-dd HH:mm:ss) を表示用に変換する。変換できない場合はそのまま返す
private fun formatTfDate(tfDate: String?, pattern: String): String = try {
    // "2024-07-15 10:30:00" gives "2024.07.15", "2024.07.15 - 10:30" or "07.15". Both formats use
    // the default time zone, so the time isn't shifted.
    SimpleDateFormat(pattern).format(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(tfDate!!)!!)
} catch (e: Exception) {
    // A null input gives "".
    tfDate ?: ""
}

fun formatTfDate(tfDate: String?): String = formatTfDate(tfDate, "yyyy.MM.dd")

fun formatTfDateLong(tfDate: String?): String = formatTfDate(tfDate, "yyyy.MM.dd - HH:mm")

fun formatTfDateShort(tfDate: String?): String = formatTfDate(tfDate, "MM.dd")

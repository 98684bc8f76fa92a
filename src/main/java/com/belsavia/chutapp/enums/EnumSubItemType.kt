/*
 * Region choices plus a GPS option, each paired with its Japanese display label.
 */
package com.belsavia.chutapp.enums

enum class EnumSubItemType(val japanese: String) {
    CHIIKI("地域"),
    KANTOU("関東"),
    TOUGAI("東海"),
    KANSAI("関西"),
    CHUUGOKU("中国"),
    KYUUSHU("九州"),
    GPS("GPS")
}

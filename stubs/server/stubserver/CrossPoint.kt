// Stand-in: part of the replacement server for the three back ends (Tf, CrossPoint, AWC), which can't be had.
// The CrossPoint member and points service: GET, XML replies in the shapes the app's SimpleXML classes read
// (network/response/*). Every call is checked for tenantCd, shopCd and its md5 `signing`.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

object CrossPointHandler : HttpHandler {

    private val paths = setOf("getAppKey", "getMemberId", "getMemberInfoWithPinCd", "getSlipList", "getSlipDetail")

    override fun handle(exchange: HttpExchange) = serve(exchange) {
        val path = exchange.requestURI.path.removePrefix("/cp/")
        if (path !in paths) {
            sendText(exchange, 404, "text/plain", "no such CrossPoint path: $path")
        } else if (exchange.requestMethod != "GET") {
            sendText(exchange, 405, "text/plain", "CrossPoint takes GET")
        } else {
            val pairs = queryPairs(exchange)
            val body = synchronized(StubServer.lock) { answer(StubServer.state, path, pairs) }
            sendText(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<${path.replaceFirstChar { it.uppercase() }}><ResultSet>$body</ResultSet>" +
                    "</${path.replaceFirstChar { it.uppercase() }}>")
        }
    }

    /**
     * The signing: lower-case hex md5 of the query's name=value pairs in sending order (values
     * decoded), signing left out, joined by '&', with the key code appended with no separator.
     */
    fun signing(pairs: List<Pair<String, String>>, keyCode: String): String =
        md5(pairs.filter { it.first != "signing" }.joinToString("&") { it.first + "=" + it.second } + keyCode)

    private fun answer(state: State, path: String, pairs: List<Pair<String, String>>): String {
        val codes = state.seed.crossPoint
        val query = pairs.toMap()
        if (query["tenantCd"] != codes.tenantCd || query["shopCd"] != codes.shopCd) {
            return failure("E0002", "unknown tenantCd or shopCd")
        }
        val signing = query["signing"]
        if (signing.isNullOrBlank() || !signing.equals(signing(pairs, codes.keyCode), ignoreCase = true)) {
            return failure("E0001", "signing does not match")
        }
        return when (path) {
            "getAppKey" -> {
                val mail = query["mailAddress"] ?: ""
                val password = query["password"] ?: ""
                val member = state.seed.members.firstOrNull {
                    it.mailAddress.equals(mail, ignoreCase = true) && it.password == password
                } ?: return failure("E0101", "mail address or password is wrong")
                val key1 = state.newToken()
                val key2 = state.newToken()
                state.loginKeys["$key1 $key2"] = member.memberId
                success(result(el("AppLoginKey1", key1) + el("AppLoginKey2", key2)))
            }
            "getMemberId" -> {
                val memberId = state.loginKeys["${query["appLoginKey1"]} ${query["appLoginKey2"]}"]
                    ?: return failure("E0102", "unknown login keys")
                success(result(el("NetShopMemberId9999", memberId)))
            }
            "getMemberInfoWithPinCd" -> {
                val member = state.members[query["memberId"]] ?: return failure("E0201", "unknown member")
                success(result(memberInfo(member)))
            }
            "getSlipList" -> {
                val member = state.members[query["memberId"]] ?: return failure("E0201", "unknown member")
                val start = query["startNo"]?.toIntOrNull()
                val end = query["endNo"]?.toIntOrNull()
                if (start == null || end == null || start < 1 || end < start) {
                    return failure("E0003", "startNo and endNo must be 1 <= startNo <= endNo")
                }
                // newest first; startNo and endNo are 1-based and inclusive
                val slips = member.slips.sortedByDescending { it.slipDate }
                    .drop(start - 1).take(end - start + 1)
                success(slips.joinToString("") { result(el("CpUniqueSlipNo", it.cpUniqueSlipNo) + el("SlipDate", it.slipDate)) })
            }
            "getSlipDetail" -> {
                val slip = state.slip(query["cpUniqueSlipNo"] ?: "") ?: return failure("E0301", "unknown slip")
                success(result(slipDetail(slip)))
            }
            else -> failure("E0004", "unknown call")
        }
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun el(name: String, value: String) = "<$name>${escape(value)}</$name>"

    /** Optional elements are left out when blank; an empty element would reach a non-null String. */
    private fun optional(name: String, value: String?) = if (value.isNullOrBlank()) "" else el(name, value)

    private fun result(inner: String) = "<Result>$inner</Result>"

    private fun success(results: String) = "<ResultStatus><GetStatus>success</GetStatus></ResultStatus>$results"

    private fun failure(code: String, message: String) =
        "<ResultStatus><GetStatus>failure</GetStatus><Error>${el("Code", code)}${el("Message", message)}</Error></ResultStatus>"

    private fun memberInfo(member: SeedMember): String {
        val info = member.info
        return el("NetShopMemberId9999", member.memberId) +
                el("Name", info.name) +
                optional("MemberRankId", info.memberRankId?.toString()) +
                optional("NextRank", info.nextRank) +
                optional("NextMemberRankId", info.nextMemberRankId) +
                optional("MemberRankUpNextAmount", info.memberRankUpNextAmount) +
                optional("TotalPurchaseAmountForRankUpdate", info.totalPurchaseAmountForRankUpdate) +
                optional("EffectivePoint", info.effectivePoint) +
                optional("ExceptInvalidPoint", info.exceptInvalidPoint) +
                optional("ExceptInvalidDate", info.exceptInvalidDate) +
                optional("FirstPurchaseDate", info.firstPurchaseDate) +
                optional("Birthday", info.birthday) +
                optional("AdmissionDatetime", info.admissionDatetime) +
                optional("RealShopCardNo", info.realShopCardNo)
    }

    /** Items go to DetailNo1..DetailNo20 (the app reads DetailNo0..DetailNo20). */
    private fun slipDetail(slip: SeedSlip): String {
        val items = slip.items.take(20)
        return el("DetailNum", items.size.toString()) +
                el("ShopName", slip.shopName) +
                el("SlipDate", slip.slipDate) +
                el("GrantPoint", slip.grantPoint.toString()) +
                optional("UsePoint", slip.usePoint?.toString()) +
                el("AmountTotalInTax", items.sumOf { it.unitPriceInTax }.toString()) +
                items.mapIndexed { index, item ->
                    val name = "DetailNo${index + 1}"
                    "<$name>" + optional("ItemName", item.itemName) + optional("ItemCd", item.itemCd) +
                            optional("ColorCd", item.colorCd) + optional("SizeCd", item.sizeCd) +
                            el("UnitPriceInTax", item.unitPriceInTax.toString()) + "</$name>"
                }.joinToString("")
    }
}

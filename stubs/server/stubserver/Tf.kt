// Stand-in: part of the replacement server for the three back ends (Tf, CrossPoint, AWC), which can't be had.
// The Tf main server: POST <path>?param=<urlencoded encrypt(json)>, empty body; the reply is encrypt(json).
// Reply keys are snake_case, as the app's Gson (LOWER_CASE_WITH_UNDERSCORES) reads them.
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

object TfHandler : HttpHandler {

    // result codes
    const val OK = 0
    const val ERROR = 1
    const val FORCED_UPDATE = 2
    const val MAINTENANCE = 3
    const val SESSION_EXPIRED = 4

    // err_code values sent with result_code 1
    const val ERR_PARAM = 1             // no param, or it does not decrypt to a JSON object
    const val ERR_MISSING = 2           // a needed key is missing or empty
    const val ERR_UNKNOWN_MEMBER = 3    // create_access_token for a member the server doesn't know
    const val ERR_UNKNOWN_CONCIERGE = 11 // concierge/set with an unknown concierge code
    const val ERR_UNKNOWN_SHOP = 12     // follow / unfollow of an unknown shop id
    const val ERR_UNKNOWN_ROOM = 13     // conciergemessage/get for a user_concierge_id not the member's
    const val ERR_BAD_VALUE = 14        // user/set with a size that is not a number
    const val ERR_SERVER = 99           // what get_result_code sends along with result_code 1

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    private val paths = setOf(
        "authuser/get_result_code", "authuser/create_access_token", "authuser/update_access_token",
        "user/get", "user/set", "user/delete_access_token", "pushtoken/set", "shop/get",
        "followshop/follow", "followshop/unfollow", "concierge/get", "concierge/set",
        "conciergemessage/get", "conciergesize/get", "coupon/get", "push/get", "topspecialinfo/get"
    )

    private val sizeKeys = listOf("bust", "under", "west", "hip")
    private val userKeys = sizeKeys + listOf("bra", "dress_easy_bra", "bone_check", "body_type", "personal_color")
    private val infoKeys = listOf("birthmonth", "admission_datetime", "first_purchase_date", "member_rank_id", "real_shop_card_no")

    override fun handle(exchange: HttpExchange) = serve(exchange) {
        val path = exchange.requestURI.path.removePrefix("/tf/")
        if (path !in paths) {
            sendText(exchange, 404, "text/plain", "no such Tf path: $path")
        } else if (exchange.requestMethod != "POST") {
            sendText(exchange, 405, "text/plain", "Tf takes POST")
        } else {
            exchange.requestBody.use { it.readBytes() }
            val param = queryPairs(exchange).firstOrNull { it.first == "param" }?.second
            val reply = synchronized(StubServer.lock) { answer(StubServer.state, path, param) }
            // While StubServer.blankTfReplies is set, the reply is an empty body instead of the
            // encrypted JSON. answer() has already run under the lock by then, so any tokens it
            // issued, follows it changed or registrations it added stay in the state even though
            // the caller gets nothing back.
            if (StubServer.blankTfReplies) send(exchange, 200, "text/plain", ByteArray(0))
            else sendText(exchange, 200, "text/plain", TfCrypto.encrypt(gson.toJson(reply)))
        }
    }

    private fun result(code: Int, errCode: Int? = null): JsonObject = JsonObject().apply {
        addProperty("result_code", code)
        if (errCode == null) add("err_code", JsonNull.INSTANCE) else addProperty("err_code", errCode)
    }

    private fun error(errCode: Int) = result(ERROR, errCode)

    /** A value of the request as text: strings and numbers alike; null when absent or JSON null. */
    private fun JsonObject.text(key: String): String? {
        val value = get(key)
        return if (value == null || value.isJsonNull || !value.isJsonPrimitive) null else value.asString
    }

    private fun parse(param: String?): JsonObject? {
        val json = param?.let { TfCrypto.decrypt(it) } ?: return null
        return try {
            val element = JsonParser.parseString(json)
            if (element.isJsonObject) element.asJsonObject else null
        } catch (e: Exception) {
            null
        }
    }

    private fun answer(state: State, path: String, param: String?): JsonObject {
        val code = StubServer.resultCode
        if (path == "authuser/get_result_code") return result(code, if (code == ERROR) ERR_SERVER else null)
        // Forced update and maintenance hold for every call, not only for get_result_code.
        if (code == FORCED_UPDATE || code == MAINTENANCE) return result(code)

        if (path == "topspecialinfo/get") return specialInfo(state)
        if (path == "shop/get" && param == null) return followShops(state, null)

        val request = parse(param) ?: return error(ERR_PARAM)
        return when (path) {
            "authuser/create_access_token" -> createTokens(state, request)
            "authuser/update_access_token" -> updateTokens(state, request)
            "pushtoken/set" -> setPushToken(state, request)
            else -> {
                val token = request.text("access_token")
                val memberId = token?.let { state.accessTokens[it] } ?: return result(SESSION_EXPIRED)
                when (path) {
                    "user/get" -> getUser(state, memberId)
                    "user/set" -> setUser(state, memberId, request)
                    "user/delete_access_token" -> {
                        state.dropTokens(memberId)
                        result(OK)
                    }
                    "shop/get" -> followShops(state, memberId)
                    "followshop/follow" -> follow(state, memberId, request, true)
                    "followshop/unfollow" -> follow(state, memberId, request, false)
                    "concierge/get" -> concierges(state, memberId)
                    "concierge/set" -> registerConcierge(state, memberId, request)
                    "conciergemessage/get" -> conciergeMessages(state, memberId, request)
                    "conciergesize/get" -> fittings(state, memberId)
                    "coupon/get" -> coupons(state, memberId)
                    "push/get" -> pushes(state, memberId)
                    else -> error(ERR_PARAM)
                }
            }
        }
    }

    private fun tokens(access: String, refresh: String) = result(OK).apply {
        addProperty("access_token", access)
        addProperty("refresh_token", refresh)
    }

    private fun createTokens(state: State, request: JsonObject): JsonObject {
        val memberId = request.text("member_id")
        if (memberId.isNullOrBlank()) return error(ERR_MISSING)
        if (memberId !in state.members) return error(ERR_UNKNOWN_MEMBER)
        val (access, refresh) = state.issueTokens(memberId)
        return tokens(access, refresh)
    }

    /** The refresh token is used up; the access token it came with is replaced by the new one. */
    private fun updateTokens(state: State, request: JsonObject): JsonObject {
        val refresh = request.text("refresh_token")
        if (refresh.isNullOrBlank()) return error(ERR_MISSING)
        val oldAccess = state.refreshTokens.remove(refresh) ?: return result(SESSION_EXPIRED)
        val memberId = state.accessTokens.remove(oldAccess) ?: return result(SESSION_EXPIRED)
        val (access, newRefresh) = state.issueTokens(memberId)
        return tokens(access, newRefresh)
    }

    private fun isBlankToken(token: String?) = token.isNullOrBlank() || token == "null"

    private fun setPushToken(state: State, request: JsonObject): JsonObject {
        val pushToken = request.text("push_token")
        if (isBlankToken(pushToken)) return error(ERR_MISSING)
        state.generalPushTokens.add(pushToken!!)
        return result(OK)
    }

    private fun getUser(state: State, memberId: String): JsonObject {
        val record = state.users[memberId] ?: emptyMap<String, String?>()
        val user = JsonObject()
        userKeys.forEach { user.addProperty(it, record[it]) }
        return result(OK).apply { add("user", user) }
    }

    /**
     * Partial update: only the keys sent are changed. Sizes "--", "null" or empty clear the value;
     * other sizes must be numbers and are kept in Double.toString form ("85.0").
     */
    private fun setUser(state: State, memberId: String, request: JsonObject): JsonObject {
        val sizes = mutableMapOf<String, String?>()
        for (key in sizeKeys) {
            if (!request.has(key)) continue
            val value = request.text(key)?.trim()
            sizes[key] = if (value.isNullOrEmpty() || value == "--" || value == "null") {
                null
            } else {
                (value.toDoubleOrNull() ?: return error(ERR_BAD_VALUE)).toString()
            }
        }
        val record = state.users.getValue(memberId)
        record.putAll(sizes)
        infoKeys.filter { request.has(it) }.forEach { record[it] = request.text(it) }
        val pushToken = request.text("push_token")
        if (!isBlankToken(pushToken)) state.memberPushTokens[memberId] = pushToken!!
        return result(OK)
    }

    private fun followShops(state: State, memberId: String?): JsonObject {
        val followed = memberId?.let { state.follows[it] } ?: emptySet<String>()
        val list = JsonArray()
        state.seed.followShops.forEach { shop ->
            list.add(JsonObject().apply {
                addProperty("id", shop.id)
                addProperty("name", shop.name)
                addProperty("kana", shop.kana)
                addProperty("image_url", shop.imageUrl)
                addProperty("tel", shop.tel)
                addProperty("map", shop.map)
                addProperty("reservation", shop.reservation)
                addProperty("blog", shop.blog)
                addProperty("follow_flg", if (shop.id in followed) "1" else "0")
                addProperty("apparel_shop_id", shop.apparelShopId)
            })
        }
        return result(OK).apply { add("follow_shops", list) }
    }

    private fun follow(state: State, memberId: String, request: JsonObject, on: Boolean): JsonObject {
        val shopId = request.text("shop_id")
        if (shopId.isNullOrBlank()) return error(ERR_MISSING)
        if (state.followShop(shopId) == null) return error(ERR_UNKNOWN_SHOP)
        val follows = state.follows.getValue(memberId)
        if (on) follows.add(shopId) else follows.remove(shopId)
        return result(OK)
    }

    /** A registration's send date: its concierge's newest message, or when it was registered. */
    private fun sendDate(state: State, registration: SeedRegistration): String =
        state.concierge(registration.conciergeCode)?.messages?.maxOfOrNull { it.sendDate }
            ?.takeIf { it > registration.registeredAt } ?: registration.registeredAt

    private fun conciergeDetail(state: State, registration: SeedRegistration): JsonObject {
        val concierge = state.concierge(registration.conciergeCode)
        val shop = concierge?.let { state.followShop(it.followShopId) }
        return JsonObject().apply {
            addProperty("user_concierge_id", registration.userConciergeId.toString())
            addProperty("follow_shop_name", shop?.name ?: "")
            addProperty("image_url", concierge?.imageUrl ?: "")
            addProperty("tel", shop?.tel ?: "")
            addProperty("concierge_name", concierge?.name ?: "")
            addProperty("send_date", sendDate(state, registration))
            addProperty("inquiry", concierge?.inquiry ?: "")
            addProperty("reservation", shop?.reservation ?: "")
        }
    }

    private fun concierges(state: State, memberId: String): JsonObject {
        val list = JsonArray()
        state.registrations.filter { it.memberId == memberId }
            .sortedByDescending { sendDate(state, it) }
            .forEach { list.add(conciergeDetail(state, it)) }
        return result(OK).apply { add("concierges", list) }
    }

    private fun registerConcierge(state: State, memberId: String, request: JsonObject): JsonObject {
        val code = request.text("concierge_code")?.toIntOrNull() ?: return error(ERR_UNKNOWN_CONCIERGE)
        if (state.concierge(code) == null) return error(ERR_UNKNOWN_CONCIERGE)
        if (state.registrations.none { it.memberId == memberId && it.conciergeCode == code }) {
            state.registrations.add(SeedRegistration().apply {
                userConciergeId = (state.registrations.maxOfOrNull { it.userConciergeId } ?: 500) + 1
                this.memberId = memberId
                conciergeCode = code
                registeredAt = tfNow()
            })
        }
        return result(OK)
    }

    private fun conciergeMessages(state: State, memberId: String, request: JsonObject): JsonObject {
        val id = request.text("user_concierge_id")?.toIntOrNull() ?: return error(ERR_MISSING)
        val registration = state.registrations.firstOrNull { it.userConciergeId == id && it.memberId == memberId }
            ?: return error(ERR_UNKNOWN_ROOM)
        val list = JsonArray()
        state.concierge(registration.conciergeCode)?.messages?.sortedBy { it.sendDate }?.forEach { message ->
            list.add(JsonObject().apply {
                addProperty("user_concierge_message_id", message.id)
                addProperty("message", message.message)
                addProperty("image_url", message.imageUrl)
                addProperty("target_url", message.targetUrl)
                addProperty("send_date", message.sendDate)
                addProperty("sender", message.sender)
            })
        }
        return result(OK).apply {
            add("concierge", conciergeDetail(state, registration))
            add("concierge_messages", list)
        }
    }

    private fun fittings(state: State, memberId: String): JsonObject {
        val list = JsonArray()
        state.members.getValue(memberId).fittings.sortedByDescending { it.visitDate }.forEach { fitting ->
            val concierge = state.concierge(fitting.conciergeCode)
            list.add(JsonObject().apply {
                addProperty("id", fitting.id)
                addProperty("visit_date", fitting.visitDate)
                addProperty("follow_shop_name", concierge?.let { state.followShop(it.followShopId)?.name } ?: "")
                addProperty("concierge_name", concierge?.name ?: "")
                addProperty("bust", fitting.bust)
                addProperty("under", fitting.under)
                addProperty("west", fitting.west)
                addProperty("hip", fitting.hip)
                addProperty("visit_memo", fitting.visitMemo)
                addProperty("type", 0)
            })
        }
        return result(OK).apply { add("concierge_sizes", list) }
    }

    /** The member's released coupons, newest first; expired ones stay in the list. */
    private fun coupons(state: State, memberId: String): JsonObject {
        val now = tfNow()
        val list = JsonArray()
        state.seed.coupons
            .filter { (it.memberIds.isEmpty() || memberId in it.memberIds) && it.releaseDate <= now }
            .sortedByDescending { it.releaseDate }
            .forEach { coupon ->
                list.add(JsonObject().apply {
                    addProperty("coupon_id", coupon.couponId)
                    addProperty("coupon_kind", coupon.couponKind)
                    addProperty("title", coupon.title)
                    addProperty("release_date", coupon.releaseDate)
                    addProperty("expire_start_date", coupon.expireStartDate)
                    addProperty("expire_end_date", coupon.expireEndDate)
                    addProperty("image_url", coupon.imageUrl)
                    addProperty("target_url", coupon.targetUrl)
                    addProperty("issue_flg", coupon.issueFlg)
                    addProperty("body", coupon.body)
                })
            }
        return result(OK).apply { add("coupons", list) }
    }

    /** The member's pushes sent so far, newest first. */
    private fun pushes(state: State, memberId: String): JsonObject {
        val now = tfNow()
        val list = JsonArray()
        state.seed.pushes
            .filter { (it.memberIds.isEmpty() || memberId in it.memberIds) && it.pushDate <= now }
            .sortedByDescending { it.pushDate }
            .forEach { push ->
                list.add(JsonObject().apply {
                    addProperty("title", push.title)
                    addProperty("body", push.body)
                    addProperty("push_date", push.pushDate)
                    addProperty("image_url", push.imageUrl)
                    addProperty("target_url", push.targetUrl)
                })
            }
        return result(OK).apply { add("pushes", list) }
    }

    private fun specialInfo(state: State): JsonObject {
        val info: JsonElement = state.seed.specialInfo?.let {
            JsonObject().apply {
                addProperty("title", it.title)
                addProperty("body", it.body)
                addProperty("image_url", it.imageUrl)
                addProperty("target_url", it.targetUrl)
            }
        } ?: JsonNull.INSTANCE
        return result(OK).apply { add("top_special_info", info) }
    }
}

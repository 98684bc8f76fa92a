// Stand-in: part of the replacement server for the three back ends (Tf, CrossPoint, AWC), which can't be had.
// The seed file's shape (/seed.json, read with plain Gson) and the state the server keeps on top of it.
package stubserver

import com.google.gson.Gson
import java.util.UUID

class Seed {
    var resultCode: Int = 0
    var crossPoint: CrossPointCodes = CrossPointCodes()
    var members: List<SeedMember> = emptyList()
    var coupons: List<SeedCoupon> = emptyList()
    var pushes: List<SeedPush> = emptyList()
    var specialInfo: SeedSpecialInfo? = null
    var followShops: List<SeedFollowShop> = emptyList()
    var concierges: List<SeedConcierge> = emptyList()
    var conciergeRegistrations: List<SeedRegistration> = emptyList()
    var shops: List<AwcShop> = emptyList()
    var news: List<SeedNews> = emptyList()
    var topVisuals: List<AwcTopVisual> = emptyList()

    companion object {
        fun load(): Seed {
            val stream = Seed::class.java.getResourceAsStream("/seed.json")
                ?: throw IllegalStateException("/seed.json is not on the class path")
            return stream.reader(Charsets.UTF_8).use { Gson().fromJson(it, Seed::class.java) }
        }
    }
}

class CrossPointCodes {
    var tenantCd: String = ""
    var shopCd: String = ""
    var keyCode: String = ""
}

class SeedMember {
    var memberId: String = ""
    var mailAddress: String = ""
    var password: String = ""
    var info: SeedMemberInfo = SeedMemberInfo()
    /** Tf user record, wire keys (bust, under, west, hip, bra, dress_easy_bra, ...). */
    var user: Map<String, String?> = emptyMap()
    /** Tf follow shop ids. */
    var follows: List<String> = emptyList()
    var slips: List<SeedSlip> = emptyList()
    var fittings: List<SeedFitting> = emptyList()
}

/** CrossPoint member info; dates yyyy/MM/dd. Blank optional values are left out of the reply. */
class SeedMemberInfo {
    var name: String = ""
    var memberRankId: Int? = null
    var nextRank: String? = null
    var nextMemberRankId: String? = null
    var memberRankUpNextAmount: String? = null
    var totalPurchaseAmountForRankUpdate: String? = null
    var effectivePoint: String? = null
    var exceptInvalidPoint: String? = null
    var exceptInvalidDate: String? = null
    var firstPurchaseDate: String? = null
    var birthday: String? = null
    var admissionDatetime: String? = null
    var realShopCardNo: String? = null
}

/** A purchase slip; slipDate is yyyy/MM/dd HH:mm:ss. The total is the sum of the item prices. */
class SeedSlip {
    var cpUniqueSlipNo: String = ""
    var shopName: String = ""
    var slipDate: String = ""
    var grantPoint: Int = 0
    var usePoint: Int? = null
    var items: List<SeedSlipItem> = emptyList()
}

class SeedSlipItem {
    var itemName: String? = null
    var itemCd: String? = null
    var colorCd: String? = null
    var sizeCd: String? = null
    var unitPriceInTax: Int = 0
}

/** A counseling visit (fitting) of a member with a concierge. */
class SeedFitting {
    var id: String = ""
    var visitDate: String = ""
    var conciergeCode: Int = 0
    var bust: String? = null
    var under: String? = null
    var west: String? = null
    var hip: String? = null
    var visitMemo: String? = null
}

/** memberIds empty: the coupon goes to every member. Dates yyyy-MM-dd HH:mm:ss. */
class SeedCoupon {
    var couponId: String = ""
    var couponKind: Int = 1
    var title: String = ""
    var releaseDate: String = ""
    var expireStartDate: String = ""
    var expireEndDate: String = ""
    var imageUrl: String = ""
    var targetUrl: String = ""
    var issueFlg: String = ""
    var body: String = ""
    var memberIds: List<String> = emptyList()
}

/** memberIds empty: the push goes to every member. */
class SeedPush {
    var title: String = ""
    var body: String = ""
    var pushDate: String = ""
    var imageUrl: String = ""
    var targetUrl: String = ""
    var memberIds: List<String> = emptyList()
}

class SeedSpecialInfo {
    var title: String = ""
    var body: String = ""
    var imageUrl: String = ""
    var targetUrl: String = ""
}

/** A shop on the Tf platform; name and apparelShopId equal the AWC shop's name and id. */
class SeedFollowShop {
    var id: String = ""
    var name: String = ""
    var kana: String = ""
    var imageUrl: String = ""
    var tel: String = ""
    var map: String = ""
    var reservation: String = ""
    var blog: String = ""
    var apparelShopId: String = ""
}

class SeedConcierge {
    var code: Int = 0
    var name: String = ""
    var followShopId: String = ""
    var imageUrl: String = ""
    var inquiry: String = ""
    var messages: List<SeedConciergeMessage> = emptyList()
}

class SeedConciergeMessage {
    var id: String = ""
    var message: String = ""
    var imageUrl: String = ""
    var targetUrl: String = ""
    var sendDate: String = ""
    var sender: String = ""
}

class SeedRegistration {
    var userConciergeId: Int = 0
    var memberId: String = ""
    var conciergeCode: Int = 0
    var registeredAt: String = ""
}

// AWC shapes: field names as the app's classes write them, sent as they are.
class AwcShop {
    var name: String = ""
    var id: String = ""
    var phoneticName: String = ""
    var englishName: String = ""
    var locationId: String = ""
    var displayLevel: Int? = null
    var zipcode: String = ""
    var address1: String = ""
    var address2: String = ""
    var openHours: String = ""
    var tel: String = ""
    var imageUrl: String = ""
    var latitude: Double? = null
    var longitude: Double? = null
    var tags: List<AwcTag> = emptyList()
    var statusId: Int? = null
}

class AwcTag {
    var name: String = ""
    var title: String = ""
    var displayLevel: Int? = null
}

class AwcTopVisual {
    var id: String = ""
    var url: String = ""
    var title: String = ""
    var link: String = ""
    var displayLevel: Int? = null
}

/** publishAt is yyyy-MM-dd'T'HH:mm:ssZ (e.g. +0900); shops are AWC shop ids. */
class SeedNews {
    var shortid: String = ""
    var title: String = ""
    var publishAt: String = ""
    var content: String = ""
    var shopIds: List<String> = emptyList()
    var usingTo: List<AwcRelatedItem> = emptyList()
}

class AwcRelatedItem {
    var name: String = ""
    var url: String = ""
    var sellPrice: String = ""
    var images: List<AwcImage> = emptyList()
}

class AwcImage {
    var url: String = ""
}

/**
 * What the server keeps: the seed plus issued tokens and keys, push tokens, user records,
 * follows and concierge registrations. Guarded by StubServer.lock.
 */
class State(val seed: Seed) {
    val members: Map<String, SeedMember> = seed.members.associateBy { it.memberId }

    /** access token -> member id */
    val accessTokens = LinkedHashMap<String, String>()

    /** refresh token -> the access token it was issued with */
    val refreshTokens = LinkedHashMap<String, String>()

    /** "key1 key2" -> member id, issued by getAppKey */
    val loginKeys = HashMap<String, String>()

    val generalPushTokens = LinkedHashSet<String>()
    val memberPushTokens = HashMap<String, String>()

    /** member id -> Tf user record (wire keys) */
    val users: Map<String, MutableMap<String, String?>> =
        members.mapValues { LinkedHashMap(it.value.user) }

    /** member id -> followed Tf shop ids */
    val follows: Map<String, MutableSet<String>> =
        members.mapValues { LinkedHashSet(it.value.follows) }

    val registrations: MutableList<SeedRegistration> = seed.conciergeRegistrations.toMutableList()

    fun newToken(): String = UUID.randomUUID().toString().replace("-", "")

    /** Issues an access token and its refresh token for the member; returns both. */
    fun issueTokens(memberId: String): Pair<String, String> {
        val access = newToken()
        val refresh = newToken()
        accessTokens[access] = memberId
        refreshTokens[refresh] = access
        return access to refresh
    }

    /** Drops every access token (and refresh token) of the member. */
    fun dropTokens(memberId: String) {
        val gone = accessTokens.filterValues { it == memberId }.keys
        accessTokens.keys.removeAll(gone)
        refreshTokens.values.removeAll(gone)
    }

    fun concierge(code: Int): SeedConcierge? = seed.concierges.firstOrNull { it.code == code }

    fun followShop(id: String): SeedFollowShop? = seed.followShops.firstOrNull { it.id == id }

    fun slip(slipNo: String): SeedSlip? =
        seed.members.asSequence().flatMap { it.slips.asSequence() }.firstOrNull { it.cpUniqueSlipNo == slipNo }
}

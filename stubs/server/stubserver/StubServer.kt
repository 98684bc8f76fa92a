// Stand-in: the replacement server for the three back ends (Tf, CrossPoint, AWC), which can't be had.
// One JDK HTTP server on 127.0.0.1:18431 (/tf/, /cp/, /awc/, and /img/ for seed pictures); it does the
// work from state seeded by /seed.json. One test switch, blankTfReplies, makes Tf answer an empty body
// (the blank reply the app's callers handle); the real server never does. Another, shopsReply, replaces
// the AWC shop list reply.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object StubServer {
    const val PORT = 18431

    internal val lock = Any()

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    @Volatile
    private var current: State? = null

    internal val state: State
        get() = current ?: synchronized(lock) { current ?: State(Seed.load()).also { current = it } }

    /**
     * What authuser/get_result_code answers: 0 OK, 1 error, 2 forced update, 3 maintenance.
     * While it is 2 or 3 every Tf call answers it. Seeded from the seed file; reset() restores it.
     */
    @Volatile
    var resultCode: Int = state.seed.resultCode

    /** Test switch: while true every Tf call answers an empty body. reset() clears it. */
    @Volatile
    var blankTfReplies: Boolean = false

    /** Test switch: while set, AWC shops answers this instead of the seed's shops. reset() clears it. */
    @Volatile
    var shopsReply: Map<String, Any?>? = null

    val baseUrl: String get() = "http://127.0.0.1:$PORT/"

    /** Starts the server once; later calls do nothing. State is kept (see reset). */
    @Synchronized
    fun start() {
        if (server != null) return
        state // loads the seed now, so a broken seed file fails here
        val pool = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "stub-server").apply { isDaemon = true }
        }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0)
        http.createContext("/tf/", TfHandler)
        http.createContext("/cp/", CrossPointHandler)
        http.createContext("/awc/", AwcHandler)
        http.createContext("/img/") { exchange ->
            serve(exchange) {
                val name = exchange.requestURI.path.removePrefix("/img/")
                if (name.endsWith(".png")) sendPng(exchange, name)
                else sendText(exchange, 404, "text/plain", "no such picture")
            }
        }
        http.executor = pool
        http.start()
        server = http
        executor = pool
    }

    private fun sendPng(exchange: HttpExchange, name: String) =
        send(exchange, 200, "image/png", pictureFor(name))

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Reloads everything from the seed: drops issued tokens and keys and every change made. */
    fun reset() {
        synchronized(lock) {
            current = State(Seed.load())
            resultCode = state.seed.resultCode
            blankTfReplies = false
            shopsReply = null
        }
    }

    // Read accessors for tests.

    /** The member an access token belongs to, or null for an unknown or deleted token. */
    fun memberOfToken(accessToken: String): String? = synchronized(lock) { state.accessTokens[accessToken] }

    /** Valid access tokens of a member. */
    fun accessTokensOf(memberId: String): List<String> =
        synchronized(lock) { state.accessTokens.filterValues { it == memberId }.keys.toList() }

    /** Push tokens sent to pushtoken/set (not logged in), in arrival order. */
    fun generalPushTokens(): List<String> = synchronized(lock) { state.generalPushTokens.toList() }

    /** The push token that user/set keeps for a member, or null. */
    fun pushTokenOf(memberId: String): String? = synchronized(lock) { state.memberPushTokens[memberId] }

    /** Tf follow shop ids the member follows. */
    fun followsOf(memberId: String): List<String> = synchronized(lock) { state.follows[memberId]?.toList() ?: emptyList() }

    /** Concierge codes the member is registered with. */
    fun conciergeCodesOf(memberId: String): List<Int> =
        synchronized(lock) { state.registrations.filter { it.memberId == memberId }.map { it.conciergeCode } }

    /** user_concierge_id of the member's registration with a concierge code, or null. */
    fun userConciergeIdOf(memberId: String, conciergeCode: Int): Int? = synchronized(lock) {
        state.registrations.firstOrNull { it.memberId == memberId && it.conciergeCode == conciergeCode }?.userConciergeId
    }

    /** The concierge of a code writes in its room (the shop's side, for tests): the message joins its list. */
    fun addConciergeMessage(conciergeCode: Int, id: String, message: String, sendDate: String): Unit = synchronized(lock) {
        state.concierge(conciergeCode)!!.apply {
            messages = messages + SeedConciergeMessage().also { it.id = id; it.message = message; it.sendDate = sendDate }
        }
    }

    /** Changes the served seed data (coupons, pushes, fittings ...) as the shop's side would, for tests. */
    fun editSeed(change: (Seed) -> Unit): Unit = synchronized(lock) { change(state.seed) }

    /** The member's sizes as kept: bust, under, west, hip ("85.0" form, null when not set). */
    fun userSizesOf(memberId: String): Map<String, String?> = synchronized(lock) {
        val record = state.users[memberId] ?: emptyMap<String, String?>()
        listOf("bust", "under", "west", "hip").associateWith { record[it] }
    }

    /** The member's whole Tf user record (wire keys), as kept after user/set. */
    fun userInfoOf(memberId: String): Map<String, String?> =
        synchronized(lock) { state.users[memberId]?.toMap() ?: emptyMap() }

    /** Issues an access token for a member as create_access_token would (for tests that start logged in). */
    fun issueAccessToken(memberId: String): String = synchronized(lock) {
        require(memberId in state.members) { "unknown member $memberId" }
        state.issueTokens(memberId).first
    }
}

fun main() {
    StubServer.start()
    println("stub server on ${StubServer.baseUrl} (tf/, cp/, awc/)")
    Thread.currentThread().join()
}

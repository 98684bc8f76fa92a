/*
 * Drives the view models directly against the stub server and checks both their LiveData results
 * and what they post on the EventBus. NetworkPosts is a JUnit rule that registers a subscriber
 * around each test. Its expect clears the record, runs one call, then waits through
 * Phone.waitUntil until every expected post has arrived. NetworkParams formats string templates
 * and encrypts them into the params the calls take. The tests first cover successful calls, then
 * change StubServer's result code, its replies or its availability to reach the forced-update,
 * maintenance, error-code, expired-token, blank-reply and no-server branches.
 */
package com.belsavia.chutapp

import com.belsavia.chutapp.NetworkParams.AOI
import com.belsavia.chutapp.NetworkParams.tfParam
import com.belsavia.chutapp.NetworkParams.tokenParam
import com.belsavia.chutapp.NetworkParams.tokensParam
import com.belsavia.chutapp.data.TfMySize
import com.belsavia.chutapp.data.TfUpdateUserInfo
import com.belsavia.chutapp.eventbus.CarteSaveMessage
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.eventbus.PromptEnums.*
import com.belsavia.chutapp.eventbus.PromptErrorCode
import com.belsavia.chutapp.misc.encrypt
import com.belsavia.chutapp.viewmodel.ViewModelLogin
import com.belsavia.chutapp.viewmodel.ViewModelMyChut
import com.belsavia.chutapp.viewmodel.ViewModelRoom
import com.belsavia.chutapp.viewmodel.ViewModelShop
import com.belsavia.chutapp.viewmodel.ViewModelTopics
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Records what the app posts on the EventBus: prompts, "err <code>" for PromptErrorCode, carte save messages.
 * As a rule it brings up a fresh replacement server and listens for each test.
 */
class NetworkPosts : ExternalResource() {
    /**
     * Written from whichever thread posts the event and read by the test thread inside waitUntil;
     * a copy-on-write list lets containsAll iterate while posts are still being added.
     */
    val seen = CopyOnWriteArrayList<Any>()

    /**
     * Starts the server, then resets its state, so each test begins from the same data;
     * registering comes last, so only posts made during the test are recorded.
     */
    override fun before() {
        StubServer.start()
        StubServer.reset()
        EventBus.getDefault().register(this)
    }

    /**
     * Unregisters from the process-wide default bus, which would otherwise keep delivering to this
     * instance in later tests, then starts the server again, so a test that stopped it does not
     * leave it down.
     */
    override fun after() {
        EventBus.getDefault().unregister(this)
        StubServer.start()
    }

    /**
     * Each subscriber stores the event in the form the tests compare against: the enum itself, the
     * string "err <code>", or the save message text such as saved or notSaved.
     */
    @Subscribe fun onPrompt(prompt: PromptEnums) { seen += prompt }
    @Subscribe fun onErrorCode(error: PromptErrorCode) { seen += "err ${error.code}" }
    @Subscribe fun onSave(save: CarteSaveMessage) { seen += save.message }

    /** Runs the call and waits until it has posted all of the expected. */
    fun expect(expected: List<Any>, what: String = "", call: () -> Unit) {
        // Clears first, so posts from earlier calls cannot satisfy this expectation. The check is
        // containsAll, so order is ignored and extra posts are allowed: expected [notSaved,
        // MAINTENANCE] passes for seen [MAINTENANCE, X, notSaved]. A duplicate in expected needs
        // only one matching post.
        seen.clear()
        call()
        // waitUntil returns false after its default 10 seconds; the assertion then fails with the
        // label, the wanted list and what did arrive.
        assertTrue("$what: wanted $expected, got $seen", Phone.waitUntil { seen.containsAll(expected) })
    }
}

/** The params the screens build for the view models (string templates, encrypted), and a seed member. */
object NetworkParams {
    /**
     * Member whose session token StubServer.memberOfToken must map back to this same value.
     */
    const val AOI = "100000000001"
    /**
     * Formats the string resource with the args, then encrypts the formatted text into the param
     * string each view-model call takes.
     */
    fun tfParam(template: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().getString(template, *args).encrypt()
    /**
     * The second template arg is the current Unix time in whole seconds: 5432 ms gives "5".
     */
    fun tokensParam(memberId: String) = tfParam(R.string.get_tokens, memberId, (System.currentTimeMillis() / 1000).toString())
    fun tokenParam(token: String) = tfParam(R.string.token_only_json, token)
}

@RunWith(RobolectricTestRunner::class)
class NetworkTfTest {
    @get:Rule
    val posts = NetworkPosts()
    /**
     * Texts of the CarteSaveMessage posts for a good and a failed size save, compared with what
     * onSave records.
     */
    private val saved = "保存しました。"
    private val notSaved = "エラー発生しました。"

    /**
     * Encrypted size body carrying the token and a chosen bust; the other three measures are fixed
     * and the rest are null. A bust of "big" is how the error-code test gets err 14.
     */
    private fun sizes(token: String, bust: String) = TfMySize(token, bust, "70.0", "64.0", "90.0", null, null, null, null, null).encryptedString
    /**
     * Encrypted user-info body; its push token "push-aoi" is what StubServer.pushTokenOf must
     * report afterwards.
     */
    private fun userInfo(token: String) = TfUpdateUserInfo(token, "push-aoi", 5, Date(), "2019/05/12", 11, "CH01234567").encryptedString

    @Test
    fun myChutCallsReachTfAndPostTheirResults() {
        val vm = ViewModelMyChut()
        vm.getTokens(tokensParam(AOI))
        // Waits for both tokens, then checks that the server maps the session token back to the
        // member.
        assertTrue(Phone.waitUntil { vm.sessionToken.value != null && vm.refreshToken.value != null })
        val token = vm.sessionToken.value!!
        assertEquals(AOI, StubServer.memberOfToken(token))

        val param = tokenParam(token)
        // Fires five requests without waiting between them; the wait below covers six LiveData for
        // these five calls, so one call fills two of them.
        vm.getCoupons(param); vm.getMessages(param); vm.getConciergeList(param); vm.getMySize(param); vm.getCounselingDateList(param)
        assertTrue(Phone.waitUntil {
            listOf(vm.coupons, vm.messages, vm.concierges, vm.realmConcierges, vm.mySizeSalon, vm.counselingDataList).all { it.value != null }
        })
        // Expected values mirror the stub server's data for the member, including the order in
        // which the coupons and counseling entries arrive.
        assertEquals(listOf("102", "101", "103"), vm.coupons.value!!.map { it.couponId })
        assertEquals(9, vm.messages.value!!.size)
        assertEquals("https://example.com/special/autumn", vm.messages.value!![0].targetUrl)
        assertEquals(listOf("501"), vm.concierges.value!!.map { it.userConciergeId })
        assertEquals(listOf("501"), vm.realmConcierges.value!!.map { it.userConciergeId })
        assertEquals("C70", vm.mySizeSalon.value!!.getContentIfNotHandled()!!.bra)
        assertEquals(listOf("7002", "7001"), vm.counselingDataList.value!!.map { it.id })

        // Registers concierge code 240102; the server's list for the member then holds 240101
        // followed by 240102.
        vm.registerConcierge(tfParam(R.string.put_register_concierge_data, token, 240102))
        assertTrue(Phone.waitUntil { vm.isRegisterSuccess.value == true })
        assertEquals(listOf(240101, 240102), StubServer.conciergeCodesOf(AOI))

        // Each put is checked twice: by the post it makes and by the value the server now holds.
        posts.expect(listOf(saved)) { vm.putMySize(sizes(token, "86.5")) }
        assertEquals("86.5", StubServer.userSizesOf(AOI)["bust"])
        posts.expect(listOf(USER_INFO_UPDATED)) { vm.putNewUserInfo(userInfo(token)) }
        assertEquals("push-aoi", StubServer.pushTokenOf(AOI))
    }

    @Test
    fun loginRoomAndFollowCallsReachTf() {
        val login = ViewModelLogin()
        // With a normal result code, the maintenance check posts GO_TO_ACTIVITY; the login model's
        // user-info put then posts LOGIN_PASSED, where ViewModelMyChut's posts USER_INFO_UPDATED.
        posts.expect(listOf(GO_TO_ACTIVITY)) { login.checkMaintenanceOrUpdate() }
        login.getTokens(tokensParam(AOI))
        assertTrue(Phone.waitUntil { login.sessionToken.value != null })
        val token = login.sessionToken.value!!
        posts.expect(listOf(LOGIN_PASSED)) { login.putNewUserInfo(userInfo(token)) }
        assertEquals("push-aoi", StubServer.pushTokenOf(AOI))

        val room = ViewModelRoom()
        // Asks for the messages of concierge 501; the top entry and the two-message list arrive in
        // separate LiveData.
        room.getConciergeMessageList(tfParam(R.string.put_user_concierge_id, token, 501))
        assertTrue(Phone.waitUntil { room.conciergeMessage.value != null })
        assertEquals("501", room.conciergeMessageTop.value!!.userConciergeId)
        assertEquals(2, room.conciergeMessage.value!!.size)

        val shop = ViewModelShop()
        shop.getFollowShopList(tokenParam(token))
        assertTrue(Phone.waitUntil { shop.listFollowShop.value!!.isNotEmpty() })
        // Four shops, of which only the first is followed.
        assertEquals(listOf("1", "0", "0", "0"), shop.listFollowShop.value!!.map { it.followFlg })
        var done = 0
        // Follows shop 2 and unfollows shop 1 without waiting between them; each completion
        // callback bumps done, and the server then holds only shop 2.
        shop.followShopWithIds(tfParam(R.string.follow_unFollow, token, 2)) { done++ }
        shop.unFollowShopWithIds(tfParam(R.string.follow_unFollow, token, 1)) { done++ }
        assertTrue(Phone.waitUntil { done == 2 })
        assertEquals(listOf("2"), StubServer.followsOf(AOI))
    }

    @Test
    fun forcedUpdateAndMaintenanceReachEveryCaller() {
        // Takes a token straight from the server, so no call here depends on a login that would
        // itself get the forced code.
        val token = StubServer.issueAccessToken(AOI)
        val login = ViewModelLogin()
        val myChut = ViewModelMyChut()
        val room = ViewModelRoom()
        val param = tokenParam(token)
        // Label and call for each entry point expected to react to the result code; "topics" only
        // constructs ViewModelTopics, so construction alone must make a call that posts the
        // prompt.
        val calls = listOf<Pair<String, () -> Unit>>(
            "login check" to { login.checkMaintenanceOrUpdate() }, "login tokens" to { login.getTokens(tokensParam(AOI)) },
            "login user" to { login.putNewUserInfo(userInfo(token)) }, "mychut check" to { myChut.checkMaintenanceOrUpdate() },
            "mychut tokens" to { myChut.getTokens(tokensParam(AOI)) }, "coupons" to { myChut.getCoupons(param) },
            "messages" to { myChut.getMessages(param) }, "my size" to { myChut.getMySize(param) },
            "fittings" to { myChut.getCounselingDateList(param) }, "mychut user" to { myChut.putNewUserInfo(userInfo(token)) },
            "room check" to { room.checkMaintenanceOrUpdate() }, "topics" to { ViewModelTopics() }
        )
        // Code 2 must give FORCED_UPDATE and code 3 MAINTENANCE; the code stays set for every call
        // in the pass, and the label names both the call and the code.
        for ((code, prompt) in listOf(2 to FORCED_UPDATE, 3 to MAINTENANCE)) {
            StubServer.resultCode = code
            calls.forEach { (what, call) -> posts.expect(listOf(prompt), "$what, code $code", call) }
            // A size put under these codes posts the failed-save message as well as the prompt.
            posts.expect(listOf(notSaved, prompt), "put size, code $code") { myChut.putMySize(sizes(token, "85.0")) }
        }
    }

    @Test
    fun errorCodesAndExpiredTokensReachTheirBranches() {
        val token = StubServer.issueAccessToken(AOI)
        val login = ViewModelLogin()
        val myChut = ViewModelMyChut()
        val room = ViewModelRoom()
        // result code 1 with its err_code: unknown member (3), a param that does not decrypt (1), a size not a number (14)
        posts.expect(listOf("err 3")) { login.getTokens(tokensParam("999999999999")) }
        posts.expect(listOf("err 3")) { myChut.getTokens(tokensParam("999999999999")) }
        // The param "x" is not an encrypted body, which gives err 1; only the coupons call also
        // posts HIDE_SOME_VIEW, both here and for the expired token below.
        posts.expect(listOf("err 1", HIDE_SOME_VIEW)) { myChut.getCoupons("x") }
        listOf<(String) -> Unit>(myChut::getMessages, { myChut.getMySize(it) }, myChut::getCounselingDateList)
            .forEach { call -> posts.expect(listOf("err 1")) { call("x") } }
        // The save message and the error code are both expected, in either order.
        posts.expect(listOf(notSaved, "err 14")) { myChut.putMySize(sizes(token, "big")) }
        // An unknown concierge code makes no post; the model sets isConciergeExist to false
        // instead.
        myChut.registerConcierge(tfParam(R.string.put_register_concierge_data, token, 999999))
        assertTrue(Phone.waitUntil { myChut.isConciergeExist.value == false })

        // result code 4: a token the server does not know
        val stale = tokenParam("stale-token")
        posts.expect(listOf(ACCESS_TOKEN_EXPIRED, HIDE_SOME_VIEW)) { myChut.getCoupons(stale) }
        listOf<(String) -> Unit>(myChut::getMessages, { myChut.getMySize(it) }, myChut::getCounselingDateList)
            .forEach { call -> posts.expect(listOf(ACCESS_TOKEN_EXPIRED)) { call(stale) } }
        posts.expect(listOf(notSaved, ACCESS_TOKEN_EXPIRED)) { myChut.putMySize(sizes("stale-token", "85.0")) }
        // These two report expiry only through isTokenExpired, so both are issued first and a
        // single wait checks both flags.
        myChut.registerConcierge(tfParam(R.string.put_register_concierge_data, "stale-token", 240102))
        room.getConciergeMessageList(tfParam(R.string.put_user_concierge_id, "stale-token", 501))
        assertTrue(Phone.waitUntil { myChut.isTokenExpired.value == true && room.isTokenExpired.value == true })
    }

    @Test
    fun blankRepliesAndTransportFailuresReachTheirBranches() {
        val token = StubServer.issueAccessToken(AOI)
        val login = ViewModelLogin()
        val myChut = ViewModelMyChut()
        val param = tokenParam(token)
        // call, then what it posts on a blank reply and on a transport failure
        val calls = listOf<Triple<() -> Unit, List<Any>, List<Any>>>(
            Triple({ login.getTokens(tokensParam(AOI)) }, listOf(SERVER_NOT_RESPONSE), listOf(API_OR_NETWORK_FAILED)),
            Triple({ login.putNewUserInfo(userInfo(token)) }, listOf(API_OR_NETWORK_FAILED), listOf(API_OR_NETWORK_FAILED)),
            Triple({ myChut.getTokens(tokensParam(AOI)) }, listOf(SERVER_NOT_RESPONSE), listOf(API_OR_NETWORK_FAILED)),
            Triple({ myChut.getCoupons(param) }, listOf(SERVER_NOT_RESPONSE, HIDE_SOME_VIEW), listOf(API_OR_NETWORK_FAILED, HIDE_SOME_VIEW)),
            Triple({ myChut.getMessages(param) }, listOf(SERVER_NOT_RESPONSE), listOf(API_OR_NETWORK_FAILED)),
            Triple({ myChut.getMySize(param) }, listOf(SERVER_NOT_RESPONSE), listOf(API_OR_NETWORK_FAILED)),
            Triple({ myChut.getCounselingDateList(param) }, listOf(SERVER_NOT_RESPONSE), listOf(API_OR_NETWORK_FAILED)),
            Triple({ myChut.putMySize(sizes(token, "85.0")) }, listOf(notSaved, SERVER_NOT_RESPONSE), listOf(notSaved, API_OR_NETWORK_FAILED))
        )
        // Blank replies stay on for the whole first pass; stop() then leaves nothing listening for
        // the second pass, and NetworkPosts.after starts the server again.
        StubServer.blankTfReplies = true
        calls.forEachIndexed { i, (call, blank, _) -> posts.expect(blank, "blank, call $i", call) }
        StubServer.stop()
        calls.forEachIndexed { i, (call, _, failed) -> posts.expect(failed, "no server, call $i", call) }
        // Even without a server the maintenance check posts GO_TO_ACTIVITY.
        posts.expect(listOf(GO_TO_ACTIVITY), "no server, login check") { login.checkMaintenanceOrUpdate() }
    }
}

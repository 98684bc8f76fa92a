/*
 * Tests My Chut as a whole: the greeting and heart link, sending the member's info to the server,
 * the error prompt shown for each kind of failure, and the redirect of a member who is not logged
 * in. Tests start from a reset stub server. The error test stops that server and binds another on
 * its port, so tearDown starts the stub server again afterwards. loaded waits for the card, the
 * coupons and the messages. prompt reads the body of the prompt fragment, if one is shown.
 */
package com.belsavia.chutapp

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.ui.activities.MychutActivity
import com.belsavia.chutapp.ui.activities.MychutLoginActivity
import com.google.android.material.tabs.TabLayout
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** My Chut as a whole: greeting, heart link, user info, error prompts, and a member not logged in. */
@RunWith(RobolectricTestRunner::class)
class MyChutScreenTest {

    private val member = "100000000001"
    /**
     * A getter, so each read fetches the preferences from the current application.
     */
    private val prefs get() = chutSharedPrefs(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() = StubServer.reset()

    /**
     * Some tests stop the stub server, so it is started again after every test.
     */
    @After
    fun tearDown() = StubServer.start()

    /**
     * Returns the wait result, which callers assert, rather than asserting itself.
     */
    private fun loaded(a: MychutActivity) = Phone.waitUntil {
        a.viewModel.membersCard.value != null && a.viewModel.coupons.value != null && a.viewModel.messages.value != null
    }

    private fun prompt(a: MychutActivity): String? =
        a.supportFragmentManager.findFragmentByTag("PromptFrag")?.view?.findViewById<TextView>(R.id.tvPrompFragBody)?.text?.toString()

    private fun tapMessageTab(a: MychutActivity) {
        a.findViewById<TabLayout>(R.id.tablayoutMychutAct).getTabAt(1)!!.view.performClick()
        assertTrue(Phone.waitUntil { a.findViewById<ViewPager>(R.id.viewpagerMychutAct).currentItem == 1 })
    }

    @Test
    fun greetsTheMemberByTheCardsNameAndTheHeartOpensItsPage() {
        // Logs in with an empty name, so the greeting can only come from the member card's name.
        Phone.logIn(name = "")
        val a = Phone.launch(MychutActivity::class.java).get()
        val greeting = a.findViewById<TextView>(R.id.tvWelcomeUserMychutAct)
        assertTrue(Phone.waitUntil { greeting.text.toString() == "こんにちは、如月 葵さん" })
        // The card's name is also saved to preferences as the full member name.
        assertEquals("如月 葵", prefs.getString("memberNameFull", null))

        a.findViewById<View>(R.id.ivMychutHeart).performClick()
        assertTrue(Phone.waitUntil {
            a.supportFragmentManager.findFragmentById(R.id.frameMychutEntireOverlay)?.view?.findViewById<WebView>(R.id.wvSimple)
                ?.let { shadowOf(it).lastLoadedUrl } == "https://example.com/favorites/" })
    }

    @Test
    fun userInfoIsSentOncePerStart() {
        Phone.logIn()
        val first = Phone.launch(MychutActivity::class.java)
        // The preference flag is set once the info has been sent. The server's record is read only
        // after it is set.
        assertTrue(Phone.waitUntil { prefs.getBoolean("is_user_info_updated", false) })
        val info = StubServer.userInfoOf(member)
        assertEquals("5", info["birthmonth"])
        assertEquals("11", info["member_rank_id"])
        assertEquals("CH01234567", info["real_shop_card_no"])
        assertEquals("2019/05/12", info["first_purchase_date"])
        // The push token in preferences is the one the server received for this member.
        assertEquals(prefs.getString("firebaseUserToken", null), StubServer.pushTokenOf(member))
        first.pause().stop().destroy()

        // opened again in the same run: nothing more is sent
        StubServer.reset()
        val again = Phone.launch(MychutActivity::class.java).get()
        assertTrue(Phone.waitUntil {
            // Waits for the card and both tokens, which the send seems to need, so that a missing
            // send is not just a send still in progress.
            again.viewModel.membersCard.value != null && again.viewModel.sessionToken.value != null && again.viewModel.fcmToken.value != null })
        Phone.run(1)
        assertNull(StubServer.userInfoOf(member)["birthmonth"])
    }

    @Test
    fun errorsArePromptedByKind() {
        // a member the server doesn't know: its error code
        Phone.logIn()
        // Swaps in a member id the server does not know, after logging in. The server's error code
        // then appears in the prompt.
        prefs.edit().putString("memberId", "100000000099").commit()
        var c = Phone.launch(MychutActivity::class.java)
        assertTrue(Phone.waitUntil { prompt(c.get()) == "エラーが発生しました。(コード: 3)" })
        c.pause().stop().destroy()

        // the session dropped by the server
        Phone.logIn()
        c = Phone.launch(MychutActivity::class.java)
        assertTrue(loaded(c.get()))
        // After the first load, resetting the server drops the session. The next call, the message
        // tab's load, gets the expired-login prompt.
        StubServer.reset()
        tapMessageTab(c.get())
        assertTrue(Phone.waitUntil { prompt(c.get()) == "ログインの有効期限が切れました。もう一度ログインしてください。" })
        c.pause().stop().destroy()

        // no network
        c = Phone.launch(MychutActivity::class.java)
        assertTrue(loaded(c.get()))
        // With the server stopped, the message load fails to connect and gets the message-specific
        // prompt.
        StubServer.stop()
        tapMessageTab(c.get())
        assertTrue(Phone.waitUntil { prompt(c.get()) == "メッセージを取得できませんでした。" })
        c.pause().stop().destroy()
        StubServer.start()

        // a server that answers nothing
        c = Phone.launch(MychutActivity::class.java)
        assertTrue(loaded(c.get()))
        StubServer.stop()
        // A plain HttpServer is bound to the stub server's own port, so the app reaches it at the
        // same address.
        val mute = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), StubServer.PORT), 0)
        // A content length of -1 sends a 200 with no body. This gives the no-answer prompt, unlike
        // a closed port.
        mute.createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
        mute.start()
        try {
            tapMessageTab(c.get())
            assertTrue(Phone.waitUntil { prompt(c.get()) == "サーバーから応答がありません。時間をおいてお試しください。" })
        } finally {
            // The port is freed here, so tearDown's StubServer.start can bind it again.
            mute.stop(0)
        }
    }

    @Test
    fun aMemberNotLoggedInIsSentToTheLoginAndNothingElseRuns() {
        // No logIn call, so there is no member. The extra records which screen asked for My Chut.
        val c = Phone.launch(MychutActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MychutActivity::class.java)
                .putExtra(MychutActivity.EXTRA_FROM_SCREEN, "shopFollowing"))
        val next = Phone.nextStarted()!!
        assertEquals(MychutLoginActivity::class.java.name, next.component!!.className)
        // The login screen receives the same from-screen extra.
        assertEquals("shopFollowing", next.getStringExtra(MychutActivity.EXTRA_FROM_SCREEN))
        assertTrue(c.get().isFinishing)
        // onCreate stopped there: no tabs, no loading with an empty member id
        assertNull(c.get().findViewById<ViewPager>(R.id.viewpagerMychutAct).adapter)
    }
}

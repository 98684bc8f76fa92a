/*
 * Robolectric tests of the first-run flow around the Welcome screen: Topics sending a new user to
 * Welcome, skipping, opening account creation in the in-app browser, and logging in through to
 * Topics. Each test starts after a StubServer.reset and closes what it opened afterwards. Results
 * are read from the started activities, the app's shared preferences and what the stub server
 * recorded.
 */
package com.belsavia.chutapp

import android.view.View
import com.belsavia.chutapp.ui.activities.TopicsActivity
import com.belsavia.chutapp.ui.activities.WelcomeActivity
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {

    @Before
    fun setUp() = StubServer.reset()

    @After
    fun tearDown() = closeAll()

    /** Neither logged in nor skipped: Topics sends the user to Welcome; once skipped it does not. */
    @Test
    fun firstRunOpensWelcome() {
        // Robolectric gives each test empty shared preferences, so neither isLoggedIn nor
        // firstLogin is set here.
        val topics = open(TopicsActivity::class.java)
        assertNotNull(startedOf(WelcomeActivity::class.java))
        assertTrue(topics.isFinishing)
        // The first Topics is closed before the flag is written, so the second open starts a new
        // activity that reads it.
        closeAll()

        // commit writes synchronously, unlike apply, so the flag is stored before the next Topics
        // reads it.
        prefs().edit().putBoolean("firstLogin", false).commit()
        assertFalse(open(TopicsActivity::class.java).isFinishing)
        assertNull(startedOf(WelcomeActivity::class.java, 2))
    }

    @Test
    fun skipGoesToTopics() {
        val welcome = open(WelcomeActivity::class.java)
        welcome.findViewById<View>(R.id.tvSkipWelcome).performClick()
        assertNotNull(startedOf(TopicsActivity::class.java))
        // The default true makes this fail when the key was never written, not only when it holds
        // true.
        assertFalse(prefs().getBoolean("firstLogin", true))
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun createAccountOpensInAppBrowser() {
        val welcome = open(WelcomeActivity::class.java)
        welcome.findViewById<View>(R.id.btnCreateAccWelcome).performClick()
        val url = RuntimeEnvironment.getApplication().getString(R.string.url_create_account)
        // Waits with Phone.waitUntil until the page shown in frameSingleFragmentLayout is the
        // app's url_create_account string.
        assertTrue(Phone.waitUntil { browserUrl(welcome, R.id.frameSingleFragmentLayout) == url })
    }

    /** First run, log in from Welcome: the whole chain runs, the server has the user info, and Topics opens. */
    @Test
    fun logInRunsTheWholeChainThenTopics() {
        val welcome = open(WelcomeActivity::class.java)
        welcome.findViewById<View>(R.id.btnLoginWelcome).performClick()
        // These must match a seed member: CrossPoint's getAppKey compares the mail address
        // ignoring case and the password exactly.
        tapLogIn(loginCard(welcome), "aoi.kisaragi@example.com", "Kisaragi-2024")
        val topics = startedOf(TopicsActivity::class.java)
        assertNotNull(topics)
        assertEquals("如月 葵", topics!!.getStringExtra("whatsyourname"))
        assertTrue("nothing of Welcome stays under Topics", welcome.isFinishing)

        val member = "100000000001"
        assertTrue(prefs().getBoolean("isLoggedIn", false))
        assertFalse(prefs().getBoolean("firstLogin", true))
        assertEquals(member, prefs().getString("memberId", null))
        assertEquals("如月 葵", prefs().getString("memberNameFull", null))
        // The stored session token must be one that StubServer ties to this member, not just any
        // string.
        assertEquals(member, StubServer.memberOfToken(prefs().getString("sessionToken", "")!!))
        // user/set (TfUpdateUserInfo) arrived with the push token and the member's info
        assertEquals(FirebaseInstanceId.getInstance().instanceId.result!!.token, StubServer.pushTokenOf(member))
        val info = StubServer.userInfoOf(member)
        // Tf dates take the form yyyy-MM-dd HH:mm:ss, the same form tfNow writes.
        assertEquals("2019-05-12 00:00:00", info["admission_datetime"])
        assertEquals("11", info["member_rank_id"])
        assertEquals("CH01234567", info["real_shop_card_no"])
    }
}

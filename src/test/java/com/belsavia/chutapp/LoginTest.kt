/*
 * Robolectric tests of the login flow reached from My Chut, Welcome and the login screen, run
 * against a local stub server. They cover a good login writing session prefs, local input checks
 * and their joined messages, a wrong password, a network failure, token and user-info refusals,
 * the password field's masking and icons, the register and forgot-password links, and skip.
 * Top-level helpers open activities into one shared list that is closed after each test. Other
 * helpers wait for the login card, fill it in and tap it, or read back the top prompt or the
 * browser's URL. Most checks poll with Phone.waitUntil, because fragments and server answers
 * arrive asynchronously.
 */
package com.belsavia.chutapp

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.belsavia.chutapp.data.TfUpdateUserInfo
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.misc.CharPwTransformer
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.misc.encrypt
import com.belsavia.chutapp.ui.activities.MychutActivity
import com.belsavia.chutapp.ui.activities.MychutLoginActivity
import com.belsavia.chutapp.ui.activities.TopicsActivity
import com.belsavia.chutapp.ui.activities.WelcomeActivity
import com.belsavia.chutapp.ui.fragments.LoginFragment
import com.belsavia.chutapp.ui.fragments.PromptFragment
import com.belsavia.chutapp.ui.fragments.SimpleWebViewFragment
import com.belsavia.chutapp.viewmodel.ViewModelLogin
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.util.Date

// Helpers shared by LoginTest and WelcomeTest.

/** Activities launched by a test, closed after it (their EventBus subscriptions would outlive the test). */
internal val launched = mutableListOf<ActivityController<*>>()

/**
 * Launches through Phone and records the controller for closeAll; intent lets a test replay one
 * that another activity started, with its extras.
 */
internal fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
    Phone.launch(cls, intent).also { launched += it }.get()

internal fun closeAll() {
    // Closes the newest first. runCatching keeps one failing close from stopping the others, and
    // clear() empties the shared list for the next test.
    launched.reversed().forEach { runCatching { it.close() } }
    launched.clear()
}

internal fun prefs() = chutSharedPrefs(RuntimeEnvironment.getApplication())

/** The first activity started for the class within the time given (others started meanwhile are skipped). */
internal fun startedOf(cls: Class<*>, seconds: Long = 20): Intent? {
    // Set inside the polling lambda and read after the wait; it stays null if no match arrives in
    // time.
    var found: Intent? = null
    Phone.waitUntil(seconds) {
        // Each poll drains the started-activity queue until a match is found; an empty queue
        // breaks out, so waitUntil waits and polls again.
        while (found == null) {
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            if (next.component?.className == cls.name) found = next
        }
        found != null
    }
    return found
}

/** The login card once the maintenance check has let it show. */
internal fun loginCard(activity: FragmentActivity): View {
    // Set by the polling lambda; the assertion passes only after it holds a view whose cvLogin is
    // VISIBLE, so card!! then has a value.
    var card: View? = null
    assertTrue("login card shown", Phone.waitUntil {
        card = activity.supportFragmentManager.fragments.filterIsInstance<LoginFragment>().firstOrNull()?.view
        card?.findViewById<View>(R.id.cvLogin)?.visibility == View.VISIBLE
    })
    return card!!
}

internal fun tapLogIn(card: View, email: String, password: String) {
    // Both fields are filled before the click, so the click handler reads the new text.
    card.findViewById<EditText>(R.id.etEmailFieldLogin).setText(email)
    card.findViewById<EditText>(R.id.etPasswordFieldLogin).setText(password)
    card.findViewById<View>(R.id.btnLoginLogin).performClick()
}

/** Body text of the prompt shown on top, or null. */
internal fun promptBody(activity: FragmentActivity): String? =
    activity.supportFragmentManager.fragments.filterIsInstance<PromptFragment>().lastOrNull()?.view
        ?.findViewById<TextView>(R.id.tvPrompFragBody)?.text?.toString()

/** The URL the in-app browser in the frame loaded, or null. */
internal fun browserUrl(activity: FragmentActivity, frame: Int): String? =
    (activity.supportFragmentManager.findFragmentById(frame) as? SimpleWebViewFragment)?.view
        ?.findViewById<WebView>(R.id.wvSimple)?.let { shadowOf(it).lastLoadedUrl }

/**
 * Its helpers share the top-level launched list, so tearDown must run closeAll after every test.
 */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Read on each use, so it is the current test's application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @get:Rule
    val posts = NetworkPosts()

    @Before
    fun setUp() = StubServer.reset()

    @After
    fun tearDown() = closeAll()

    /** Not first run, nobody logged in: My Chut opens the login screen, and a good login returns to My Chut. */
    @Test
    fun myChutLogsInThenReturnsToMyChut() {
        // firstLogin false makes My Chut send a logged-out user to the login screen.
        prefs().edit().putBoolean("firstLogin", false).commit()
        open(MychutActivity::class.java)
        val loginIntent = startedOf(MychutLoginActivity::class.java)
        assertNotNull("My Chut opens the login screen", loginIntent)
        // Closes My Chut before the login screen is opened with the captured intent, so only the
        // login activity is live.
        closeAll()

        val login = open(MychutLoginActivity::class.java, loginIntent)
        // blanks around the password: the signing must be made over the text that is sent
        tapLogIn(loginCard(login), "ren.nanase+shop@example.com", "  Nanase-2024 ")
        // A good login starts My Chut again and finishes the login screen.
        assertNotNull("back to My Chut", startedOf(MychutActivity::class.java))
        assertTrue(login.isFinishing)
        assertTrue(prefs().getBoolean("isLoggedIn", false))
        assertEquals("100000000002", prefs().getString("memberId", null))
        assertEquals("七瀬 蓮", prefs().getString("memberNameFull", null))
        // The stored session token must map to the returned member on the server, and a push token
        // must be registered for that member.
        assertEquals("100000000002", StubServer.memberOfToken(prefs().getString("sessionToken", "")!!))
        assertNotNull("user/set arrived", StubServer.pushTokenOf("100000000002"))
    }

    /** Each local check shows its message (several joined), and the prefs stay logged out. */
    @Test
    fun inputChecksShowTheirMessages() {
        val login = open(MychutLoginActivity::class.java)
        val card = loginCard(login)
        // Joins message resources with newlines, the way several failed checks are shown in one
        // prompt.
        fun msg(vararg ids: Int) = ids.joinToString("\n") { ctx.getString(it) }
        // Empty email or a blank password gives the generic message. Then come no @, no dot after
        // @, a space, full-width characters and too short. The last case combines three failures,
        // email first.
        listOf(
            Triple("", "Kisaragi-2024", msg(R.string.login_failed_api)),
            Triple("aoi.kisaragi@example.com", "   ", msg(R.string.login_failed_api)),
            Triple("aoi.kisaragi.example.com", "Kisaragi-2024", msg(R.string.error_email_not_contain_at_sign)),
            Triple("aoi.kisaragi@example", "Kisaragi-2024", msg(R.string.error_email_format_invalid)),
            Triple("aoi kisaragi@example.com", "Kisaragi-2024", msg(R.string.error_login_failed_check_email_password)),
            Triple("aoi.kisaragi@example.com", "Ｋｉｓａｒａｇｉ", msg(R.string.error_password_contains_full_size)),
            Triple("aoi.kisaragi@example.com", "Kisa", msg(R.string.error_password_shorter_than_6_chars)),
            Triple("aoi.kisaragi.example.com", "パス", msg(R.string.error_email_not_contain_at_sign,
                R.string.error_password_contains_full_size, R.string.error_password_shorter_than_6_chars)),
        ).forEach { (email, password, expected) ->
            tapLogIn(card, email, password)
            // Each case waits for the prompt, taps its Yes to close it, and waits for it to go.
            assertTrue("$email / $password", Phone.waitUntil { promptBody(login) == expected })
            login.supportFragmentManager.fragments.filterIsInstance<PromptFragment>().last().view!!
                .findViewById<View>(R.id.tvPromptFragYes).performClick()
            assertTrue(Phone.waitUntil { promptBody(login) == null })
            // After a failed check the button must be clickable again for the next case.
            assertTrue("button usable again", card.findViewById<View>(R.id.btnLoginLogin).isClickable)
        }
        // Local checks alone never log in or write a member id.
        assertFalse(prefs().getBoolean("isLoggedIn", false))
        assertNull(prefs().getString("memberId", null))
    }

    /** A wrong password ends in the login-failed prompt; a network failure in its own message. Both stay logged out. */
    @Test
    fun wrongPasswordAndNetworkFailureLeaveLoggedOut() {
        val login = open(MychutLoginActivity::class.java)
        val card = loginCard(login)
        tapLogIn(card, "aoi.kisaragi@example.com", "Kisaragi-2025")
        val failed = ctx.getString(R.string.error_login_failed_check_email_password)
        assertTrue(Phone.waitUntil { promptBody(login) == failed })
        assertFalse(prefs().getBoolean("isLoggedIn", false))
        assertNull(prefs().getString("memberId", null))
        login.supportFragmentManager.fragments.filterIsInstance<PromptFragment>().last().view!!
            .findViewById<View>(R.id.tvPromptFragYes).performClick()
        assertTrue(Phone.waitUntil { promptBody(login) == null })
        // The user goes to another screen and comes back.
        launched.last().pause().stop().restart().start().resume()

        // With the server down the request fails at the network. The finally block restarts it
        // even if the wait fails.
        StubServer.stop()
        try {
            tapLogIn(card, "aoi.kisaragi@example.com", "Kisaragi-2024")
            val network = ctx.getString(R.string.msg_error_login)
            // This prompt is found by its "PromptFrag" tag rather than as the last PromptFragment.
            assertTrue(Phone.waitUntil {
                (login.supportFragmentManager.findFragmentByTag("PromptFrag")?.view
                    ?.findViewById<TextView>(R.id.tvPrompFragBody)?.text?.toString()) == network
            })
        } finally {
            StubServer.start()
        }
        assertNotNull("toast", ShadowToast.getLatestToast())
        assertFalse(prefs().getBoolean("isLoggedIn", false))
        // After a network failure memberId reads back as an empty string, not absent as after
        // local checks.
        assertEquals("", prefs().getString("memberId", null))
        // A one-second wait shows that My Chut was not started.
        assertNull(startedOf(MychutActivity::class.java, 1))
    }

    /** Tf turns the token request down (result code 1, here for a missing member id): Log in works again. */
    @Test
    fun tokenRequestTurnedDownLetsTheUserTryAgain() {
        val welcome = open(WelcomeActivity::class.java)
        welcome.findViewById<View>(R.id.btnLoginWelcome).performClick()
        val card = loginCard(welcome)
        // Installed after the card is shown, so the IO work from the tap and from the direct
        // getTokens call waits for triggerActions.
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        try {
            tapLogIn(card, "aoi.kisaragi@example.com", "Kisaragi-2024")
            val login = welcome.supportFragmentManager.fragments.filterIsInstance<LoginFragment>().single()
            // The token request is sent with an empty member id and "0", encrypted as the app
            // does.
            login.viewModel.getTokens(ctx.getString(R.string.get_tokens, "", "0").encrypt())
            io.triggerActions()
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            // Restored in finally, so a failure here cannot leave later tests on the
            // TestScheduler.
            RxJavaPlugins.setIoSchedulerHandler(null)
        }
        // The expected prompt is the invalid-token message formatted with 2. The button must be
        // usable again and the progress bar hidden.
        assertEquals(ctx.getString(R.string.msg_error_access_token_invalid).format(2), promptBody(welcome))
        assertTrue(card.findViewById<View>(R.id.btnLoginLogin).isClickable)
        assertEquals(View.GONE, card.findViewById<View>(R.id.pbLogin).visibility)
    }

    /** A wrong password, and "forgot password" opened before the answer came: the failure prompt still shows. */
    @Test
    fun loginFailsWhileForgotPasswordIsOpen() {
        val welcome = open(WelcomeActivity::class.java)
        welcome.findViewById<View>(R.id.btnLoginWelcome).performClick()
        val card = loginCard(welcome)
        tapLogIn(card, "aoi.kisaragi@example.com", "Kisaragi-2025")
        // Forgot-password is opened before the server answers the wrong password.
        card.findViewById<View>(R.id.tvForgotPassLogin).performClick()
        val failed = ctx.getString(R.string.error_login_failed_check_email_password)
        assertTrue(Phone.waitUntil { promptBody(welcome) == failed })
    }

    /** The server turns the user info down (the session has ended, code 4): the login hears of it as a failure. */
    @Test
    fun userInfoTurnedDownFailsTheLogin() {
        val info = TfUpdateUserInfo("ended-session", "push-aoi", 5, Date(), "2019/05/12", 11, "CH01234567")
        // The info is built for a session the server no longer accepts. expect is given
        // API_OR_NETWORK_FAILED as the only prompt for putNewUserInfo on a fresh ViewModelLogin.
        posts.expect(listOf(PromptEnums.API_OR_NETWORK_FAILED)) { ViewModelLogin().putNewUserInfo(info.encryptedString) }
    }

    /** Password masked until shown; field icons turn blue with text; the button is ready only with both fields. */
    @Test
    fun passwordShowHideIconsAndButton() {
        val login = open(MychutLoginActivity::class.java)
        val card = loginCard(login)
        val email = card.findViewById<EditText>(R.id.etEmailFieldLogin)
        val password = card.findViewById<EditText>(R.id.etPasswordFieldLogin)
        val eye = card.findViewById<ImageView>(R.id.ivLoginShowHidePW)
        val button = card.findViewById<Button>(R.id.btnLoginLogin)
        // The resource id a drawable was created from, or null when there is no drawable.
        fun Drawable?.res() = this?.let { shadowOf(it).createdFromResId }
        // Copies the characters one by one into a String, so masked text compares as plain text.
        fun CharSequence.letters() = String(CharArray(length) { this[it] })
        // The text the layout draws, after the transformation method has run.
        fun shown() = password.layout.text.letters()
        // Ready means the ready background with white text; otherwise the waiting background with
        // red text.
        fun ready(yes: Boolean) {
            assertEquals(if (yes) R.drawable.button_login_ready else R.drawable.button_login_waiting, button.background.res())
            assertEquals(ctx.getColor(if (yes) R.color.chutWhite else R.color.chutRed), button.currentTextColor)
        }

        email.setText("aoi.kisaragi@example.com")
        assertEquals(R.drawable.ic_login_person_blue, email.compoundDrawablesRelative[0].res())
        assertEquals(R.drawable.ic_login_lock_grey, password.compoundDrawablesRelative[0].res())
        ready(false)
        password.setText("Kisaragi-2024")
        assertEquals(R.drawable.ic_login_lock_blue, password.compoundDrawablesRelative[0].res())
        ready(true)

        // The layout exists only after a pass, and shown() reads from it.
        Phone.waitUntil { password.layout != null }
        assertTrue(password.transformationMethod is CharPwTransformer)
        // Thirteen dots, one per character of the 13-character password.
        assertEquals("●".repeat(13), shown())
        // A subSequence of the drawn text must be masked too: its first 8 characters are 8 dots.
        assertEquals("●".repeat(8), password.layout.text.subSequence(0, 8).letters())
        eye.performClick()
        // Lets the click's effects run before the text is read.
        Phone.run(1)
        assertEquals("Kisaragi-2024", shown())
        assertEquals(R.drawable.show_pass, eye.drawable.res())
        eye.performClick()
        Phone.run(1)
        assertEquals("●".repeat(13), shown())
        assertEquals(R.drawable.hide_pass, eye.drawable.res())

        // Clearing the email turns its icon grey and the button back to waiting, even with a
        // password present.
        email.setText("")
        assertEquals(R.drawable.ic_login_person_grey, email.compoundDrawablesRelative[0].res())
        ready(false)
    }

    /** Register and forgot-password open in the in-app browser under both hosts. */
    @Test
    fun registerAndForgotOpenInAppBrowser() {
        // Each host puts the browser in its own frame; Welcome needs its login button tapped
        // before the card appears.
        listOf(WelcomeActivity::class.java to R.id.frameSingleFragmentLayout,
            MychutLoginActivity::class.java to R.id.frameMychutLoginOverNavi).forEach { (cls, frame) ->
            @Suppress("UNCHECKED_CAST") val host = open(cls as Class<FragmentActivity>)
            if (host is WelcomeActivity) host.findViewById<View>(R.id.btnLoginWelcome).performClick()
            listOf(R.id.btnRegisterNewAcc to R.string.url_create_account,
                R.id.tvForgotPassLogin to R.string.url_forgot_password).forEach { (link, url) ->
                loginCard(host).findViewById<View>(link).performClick()
                assertTrue(cls.simpleName, Phone.waitUntil { browserUrl(host, frame) == ctx.getString(url) })
                // Back must remove the browser fragment before the next link is tried on the same
                // host.
                host.onBackPressed()
                assertTrue(Phone.waitUntil { host.supportFragmentManager.fragments.none { it is SimpleWebViewFragment } })
            }
            // Closes this host before the next one is opened.
            closeAll()
        }
    }

    /** Skip on the login screen: not first run any more, no name kept, on to Topics, which stays, in place of Welcome. */
    @Test
    fun skipGoesToTopics() {
        // A stored full name, so the test can see that skip removes it.
        prefs().edit().putString("memberNameFull", "如月 葵").commit()
        val welcome = open(WelcomeActivity::class.java)
        welcome.findViewById<View>(R.id.btnLoginWelcome).performClick()
        loginCard(welcome).findViewById<View>(R.id.tvSkipLogin).performClick()
        val topics = startedOf(TopicsActivity::class.java)
        assertNotNull(topics)
        // Skip clears the first-run flag, so the fallback true must not come back.
        assertFalse(prefs().getBoolean("firstLogin", true))
        assertNull(prefs().getString("memberNameFull", null))
        assertTrue(welcome.isFinishing)
        // The captured Topics intent is opened to check that Topics does not finish itself.
        assertFalse(open(TopicsActivity::class.java, topics).isFinishing)
    }
}

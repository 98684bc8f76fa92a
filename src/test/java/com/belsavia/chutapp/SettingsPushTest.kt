/*
 * Exercises the settings menu and push notifications through whole activities under Robolectric,
 * with the stub server behind them. Screens open settings through the toolbar hamburger, and the
 * tests read which fragment fills each screen's overlay container to follow the menu, its in-app
 * browser pages and the logout prompts. The logout tests seed prefs, a cookie, a Realm row and a
 * push token, then check that each is cleared and the server session ended. They also check that a
 * failed request keeps the login and that a retry still succeeds. The push tests feed data
 * messages to the messaging service on a worker thread, with the process state set by hand, and
 * read where a tap on the single posted notification leads.
 */
package com.belsavia.chutapp

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.belsavia.chutapp.data.TfConciergeRealm
import com.belsavia.chutapp.enums.EnumSubItemType
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.misc.ActivityLifecycleListener
import com.belsavia.chutapp.misc.ChutLifecycleListener
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.ui.activities.ItemsActivity
import com.belsavia.chutapp.ui.activities.MychutActivity
import com.belsavia.chutapp.ui.activities.MychutLoginActivity
import com.belsavia.chutapp.ui.activities.RoomActivity
import com.belsavia.chutapp.ui.activities.ShopActivity
import com.belsavia.chutapp.ui.activities.ShopSubActivity
import com.belsavia.chutapp.ui.activities.SplashActivity
import com.belsavia.chutapp.ui.activities.TopicsActivity
import com.belsavia.chutapp.ui.fragments.PromptFragment
import com.belsavia.chutapp.ui.fragments.SettingsFragment
import com.belsavia.chutapp.ui.fragments.SimpleWebViewFragment
import com.belsavia.chutapp.ui.service.ChutFirebaseMessagingService
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** The settings menu with logout, and push notifications. */
@RunWith(RobolectricTestRunner::class)
class SettingsPushTest {

    /**
     * Getters, so each read goes to the application of the running test rather than one captured
     * when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = chutSharedPrefs(app)
    private val member = "100000000001"

    @get:Rule
    val posts = NetworkPosts()

    @Before
    fun setUp() {
        // Runs after the rule's before(), which has already started and reset the server.
        StubServer.reset()
    }

    private fun topics(): TopicsActivity {
        // Writes only firstLogin, so the user stays a guest unless Phone.logIn ran first.
        prefs.edit().putBoolean("firstLogin", false).commit()
        return Phone.launch(TopicsActivity::class.java).get()
    }

    /**
     * Throws ClassCastException for an activity that is not an AppCompatActivity; returns null
     * when the container holds no fragment.
     */
    private fun Activity.fragmentIn(containerId: Int): Fragment? =
        (this as AppCompatActivity).supportFragmentManager.findFragmentById(containerId)

    /** Taps the hamburger and waits until the settings menu is shown in the container. */
    private fun openSettings(activity: Activity, containerId: Int): SettingsFragment {
        activity.findViewById<ImageView>(R.id.ivToolbarHamburger).performClick()
        // The click commits the fragment asynchronously, so the looper is run until the fragment
        // is resumed.
        assertTrue(Phone.waitUntil { activity.fragmentIn(containerId)?.isResumed == true })
        return activity.fragmentIn(containerId) as SettingsFragment
    }

    @Test
    fun hamburgerInEachScreen_opensAndClosesSettings() {
        Phone.logIn(member)
        // Each screen paired with the container its settings overlay uses; the shop sub screen
        // needs its enum extra and the room a concierge id.
        val screens = listOf(
            Intent(app, TopicsActivity::class.java) to R.id.frameTopicsOverNavi,
            Intent(app, ItemsActivity::class.java) to R.id.frameItemsSettings,
            Intent(app, ShopActivity::class.java) to R.id.frameShopOverNavi,
            Intent(app, ShopSubActivity::class.java).putExtra(ShopSubActivity.EXTRA_ENUM, EnumSubItemType.KANTOU)
                to R.id.frameShopSubOverNavi,
            Intent(app, MychutActivity::class.java) to R.id.frameMychutEntireSettingsOverlay,
            Intent(app, MychutLoginActivity::class.java) to R.id.frameMychutLoginSettingsOverNavi,
            RoomActivity.getIntent(app, "501") to R.id.frameRoomSettings
        )
        for ((intent, containerId) in screens) {
            val activity = Phone.start(intent)
            openSettings(activity, containerId)
            // A second tap must close the menu: the container may then hold nothing or another
            // fragment, just not SettingsFragment; the assertion message names the screen that
            // failed.
            activity.findViewById<ImageView>(R.id.ivToolbarHamburger).performClick()
            assertTrue(intent.component!!.shortClassName,
                Phone.waitUntil { activity.fragmentIn(containerId) !is SettingsFragment })
        }
    }

    @Test
    fun settingsLinks_openInInAppBrowser_noLogoutWhenLoggedOut() {
        val activity = topics()
        openSettings(activity, R.id.frameTopicsOverNavi)
        val links = mapOf(
            R.id.accountLayout to R.string.url_account_settings,
            R.id.webMyPageLayout to R.string.url_web_my_page,
            R.id.privacyPolicyLayout to R.string.url_privacy_policy,
            R.id.instagramLayout to R.string.url_instagram,
            R.id.facebookLayout to R.string.url_facebook,
            R.id.twitterLayout to R.string.url_twitter,
            R.id.lineLayout to R.string.url_line,
            R.id.pointLayout to R.string.url_setting_point,
            R.id.deleteAccountLayout to R.string.url_delete_account
        )
        // The user is a guest here, so the logout row is hidden.
        assertFalse(activity.findViewById<View>(R.id.logoutLayout).isShown)
        val fm = activity.supportFragmentManager
        for ((layoutId, urlId) in links) {
            activity.findViewById<View>(layoutId).performClick()
            // Runs the pending commit at once, so the page can be read without running the looper.
            fm.executePendingTransactions()
            val page = activity.fragmentIn(R.id.frameTopicsOverNavi)
            assertTrue(page is SimpleWebViewFragment)
            // The page receives its address in the BUNDLE_URL argument, which must equal the
            // string resource for that row.
            assertEquals(app.getString(urlId), page!!.requireArguments().getString("BUNDLE_URL"))
            // Popping must bring settings back, which shows that each page was added to the back
            // stack.
            fm.popBackStackImmediate()
            assertTrue(activity.fragmentIn(R.id.frameTopicsOverNavi) is SettingsFragment)
        }
    }

    /** Taps Logout in the settings of the topics screen and answers yes. */
    private fun logOutFrom(activity: TopicsActivity, beforeYes: () -> Unit = {}) {
        val settings = openSettings(activity, R.id.frameTopicsOverNavi)
        assertTrue(settings.requireView().findViewById<View>(R.id.logoutLayout).isShown)
        settings.requireView().findViewById<View>(R.id.logoutLayout).performClick()
        assertTrue(Phone.waitUntil { activity.fragmentIn(R.id.frameTopicsOverNavi) is PromptFragment })
        // Runs once the confirm prompt is up and before Yes, so stopping the server here fails
        // only the logout request.
        beforeYes()
        activity.findViewById<TextView>(R.id.tvPromptFragYes).performClick()
    }

    @Test
    fun logout_endsSessionOnServerClearsLocalDataAndRestartsAtTopics() {
        Phone.logIn(member)
        val oldToken = prefs.getString("sessionToken", null)!!
        // Plants one of each kind of local state that logout must clear, plus the push token it
        // must register with the server.
        prefs.edit().putBoolean("pleaseReadMsg", true).commit()
        CookieManager.getInstance().setCookie("https://example.com/", "session=1")
        Realm.getDefaultInstance().insertOrUpdate(TfConciergeRealm().apply { userConciergeId = "501" })
        val pushToken = FirebaseInstanceId.getInstance().instanceId.result!!.token

        logOutFrom(topics())

        val restart = Phone.nextStarted()!!
        assertEquals(TopicsActivity::class.java.name, restart.component!!.className)
        // Masks the intent's flags down to these two, so other flags do not matter but both of
        // these must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            restart.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertNull(StubServer.memberOfToken(oldToken))
        // Neither the old token nor any other token of the member remains, and the device's push
        // token is now among the server's general tokens.
        assertTrue(StubServer.accessTokensOf(member).isEmpty())
        assertTrue(pushToken in StubServer.generalPushTokens())
        assertFalse(CookieManager.getInstance().hasCookies())
        assertTrue(Realm.getDefaultInstance().where(TfConciergeRealm::class.java).findAll().isEmpty())
        // Exact equality: every other key, including isLoggedIn, sessionToken and pleaseReadMsg,
        // must be gone, leaving only these two.
        assertEquals(mapOf("firstLogin" to false, "notice_seen" to true), prefs.all)
    }

    @Test
    fun logoutFailure_showsLogoutFailedPrompt() {
        Phone.logIn(member)
        val activity = topics()
        try {
            logOutFrom(activity) { StubServer.stop() }
            assertTrue(Phone.waitUntil {
                activity.fragmentIn(R.id.frameTopicsOverNavi) is PromptFragment &&
                    activity.findViewById<TextView>(R.id.tvPrompFragBody)?.text == app.getString(R.string.msg_error_logout)
            })
            // A failed logout leaves the user logged in.
            assertTrue(prefs.getBoolean("isLoggedIn", false))
        } finally {
            // Restarts the server even when an assertion above fails.
            StubServer.start()
        }
    }

    /** Logout fails; the user closes the message and confirms again in the same menu: the session is deleted once. */
    @Test
    fun logoutRetriedInTheSameMenu_deletesTheSessionOnce() {
        Phone.logIn(member)
        val activity = topics()
        logOutFrom(activity) { StubServer.stop() }
        assertTrue(Phone.waitUntil { activity.findViewById<TextView>(R.id.tvPrompFragBody)?.text == app.getString(R.string.msg_error_logout) })
        // The server is back before the retry; Yes on the error prompt closes it and returns to
        // the same settings menu.
        StubServer.start()
        activity.findViewById<TextView>(R.id.tvPromptFragYes).performClick()
        assertTrue(Phone.waitUntil { activity.fragmentIn(R.id.frameTopicsOverNavi) is SettingsFragment })
        activity.findViewById<View>(R.id.logoutLayout).performClick()
        assertTrue(Phone.waitUntil { activity.fragmentIn(R.id.frameTopicsOverNavi) is PromptFragment })
        activity.findViewById<TextView>(R.id.tvPromptFragYes).performClick()

        assertEquals(TopicsActivity::class.java.name, Phone.nextStarted()!!.component!!.className)
        // posts.seen is never cleared in this test, so the check spans every post since the rule
        // started, covering both logout attempts.
        assertFalse("a second delete found the session gone", PromptEnums.ACCESS_TOKEN_EXPIRED in posts.seen)
    }

    // ---- push notifications ----

    private fun push(target: String, title: String = "New arrivals", body: String = "Autumn items are in") {
        // Data keys the messaging service reads; the picture is served by the stub server.
        val data = Bundle().apply {
            putString("title", title)
            putString("body", body)
            putString("image_url", "${StubServer.baseUrl}img/push.png")
            putString("target_url", target)
        }
        val service = Robolectric.buildService(ChutFirebaseMessagingService::class.java).create().get()
        // Firebase delivers messages on a worker thread, where the picture is loaded blocking
        val worker = Thread { service.onMessageReceived(RemoteMessage(data)) }
        worker.start()
        // Waits at most 20 seconds; on time-out the test goes on to the notification checks.
        worker.join(20_000)
    }

    private val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Where a tap on the posted notification leads. */
    private fun tapIntent(): Intent =
        shadowOf(shadowOf(notificationManager).allNotifications.single().contentIntent).savedIntent

    /** The process state the lifecycle listeners keep: app in the foreground or not, last resumed screen. */
    private fun appState(alive: Boolean, current: String) {
        ChutLifecycleListener.isAppAlive = alive
        ActivityLifecycleListener.currentActivity = current
    }

    @Test
    fun push_postsNotificationWhoseTapOpensTheApp() {
        StubServer.start()
        Phone.logIn(member)
        // Not in the foreground and with no resumed screen, the state in which a tap goes through
        // Splash.
        appState(alive = false, current = "")

        push("carte", title = "Your carte", body = "New fitting results")

        val notification = shadowOf(notificationManager).allNotifications.single()
        // The notification uses the service's channel, and the manager holds a channel with the id
        // "channel01".
        assertEquals(ChutFirebaseMessagingService.CHANNEL_ID, notification.channelId)
        assertNotNull(notificationManager.getNotificationChannel("channel01"))
        // Title and body land in the standard Notification extras; a non-null large icon shows the
        // picture was loaded.
        assertEquals("Your carte", notification.extras.getCharSequence("android.title").toString())
        assertEquals("New fitting results", notification.extras.getCharSequence("android.text").toString())
        assertNotNull(notification.getLargeIcon())
        val tap = tapIntent()
        assertEquals(SplashActivity::class.java.name, tap.component!!.className)
        // the app starts from Splash and goes on to the carte page of My Chut
        Phone.start(tap)
        val next = Phone.nextStarted()!!
        assertEquals(MychutActivity::class.java.name, next.component!!.className)
        // Position 2 is what the carte target opens in My Chut, here and in the routing cases
        // below.
        assertEquals(2, next.getIntExtra("position", -1))
    }

    @Test
    fun pushTarget_routing() {
        StubServer.start()
        // Sets the process state and notice_seen, pushes, reads the tap intent and cancels its
        // PendingIntent; allNotifications.single() keeps holding across repeated pushes only
        // because each push replaces the previous notification.
        fun tapFor(alive: Boolean, current: String, target: String, noticeSeen: Boolean = false): Intent {
            appState(alive, current)
            prefs.edit().putBoolean("notice_seen", noticeSeen).commit()
            push(target)
            // Robolectric merges the extras of an updated PendingIntent (Android replaces them): start afresh
            return tapIntent().also { shadowOf(notificationManager).allNotifications.single().contentIntent.cancel() }
        }
        val mychut = MychutActivity::class.java.name
        val topics = TopicsActivity::class.java.name
        val splash = SplashActivity::class.java.name

        // the app in the foreground
        tapFor(true, "topics", "carte").let {
            assertEquals(mychut, it.component!!.className); assertEquals(2, it.getIntExtra("position", -1))
        }
        tapFor(true, "topics", "log", noticeSeen = true).let {
            assertEquals(topics, it.component!!.className); assertTrue(it.getBooleanExtra("EXTRA_ROOT", false))
        }
        // With notice_seen false, the log target gives an intent with no component, whether the
        // current screen is topics or mainorup.
        assertNull(tapFor(true, "topics", "log").component)
        assertNull(tapFor(true, "mainorup", "log").component)
        // A message target from My Chut opens topics without EXTRA_ROOT, unlike log.
        tapFor(true, "mychut", "message").let {
            assertEquals(topics, it.component!!.className); assertFalse(it.hasExtra("EXTRA_ROOT"))
        }
        // the app in the background
        tapFor(false, "mychut", "carte").let {
            assertEquals(mychut, it.component!!.className); assertEquals(2, it.getIntExtra("position", -1))
        }
        // In the background, log opens topics as root even though notice_seen is false here.
        tapFor(false, "topics", "log").let {
            assertEquals(topics, it.component!!.className); assertTrue(it.getBooleanExtra("EXTRA_ROOT", false))
        }
        tapFor(false, "SHOP", "findshop").let {
            assertEquals(topics, it.component!!.className); assertFalse(it.hasExtra("EXTRA_ROOT"))
        }
        // no activity yet: through Splash, which goes on to My Chut only for the carte
        tapFor(false, "", "message").let {
            assertEquals(splash, it.component!!.className)
            // The lookup defaults to true, so this passes only if the extra is present and false.
            assertFalse(it.getBooleanExtra(ChutFirebaseMessagingService.IS_DESTINATION_MYCHUT, true))
        }
    }

    @Test
    fun pushWithBlankOrManualTarget_setsUnreadFlagShownByTopicsBell() {
        val activity = topics()
        appState(alive = true, current = "topics")
        val bell = activity.findViewById<ImageView>(R.id.ivPushIcon)
        // The bell starts as the plain icon.
        assertEquals(R.drawable.push_notification, shadowOf(bell.drawable).createdFromResId)

        push("message")
        // A message target does not set the unread flag.
        assertFalse(prefs.getBoolean("pleaseReadMsg", false))
        push("")
        assertTrue(prefs.getBoolean("pleaseReadMsg", false))
        // The bell switches to the dot drawable after the flag is set and the looper runs.
        assertTrue(Phone.waitUntil { shadowOf(bell.drawable).createdFromResId == R.drawable.push_notification_dot })

        prefs.edit().remove("pleaseReadMsg").commit()
        // After the flag is cleared, a MANUAL target sets it again, as a blank target does.
        push("MANUAL")
        assertTrue(prefs.getBoolean("pleaseReadMsg", false))
    }
}

/*
 * Robolectric tests of where SplashActivity leads, depending on whether a member is logged in and
 * on the server's reply code. They also cover the buttons on the MaintenanceOrUpdate screen. Each
 * test resets StubServer, launches the splash screen as the launcher does and checks the first
 * started Intent. It also checks the preferences against the tokens the stub server recorded. One
 * test sends RxJava io work to a TestScheduler and switches the stub to blank replies the moment a
 * new session token is stored. Its finally block removes the listener and restores the scheduler.
 */
package com.belsavia.chutapp

import android.content.Intent
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.net.Uri
import android.os.Looper
import androidx.cardview.widget.CardView
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.ui.activities.MaintenanceOrUpdate
import com.belsavia.chutapp.ui.activities.SplashActivity
import com.belsavia.chutapp.ui.activities.TopicsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** The routes SplashActivity takes against the server, and the maintenance / update screen. */
@RunWith(RobolectricTestRunner::class)
class StartRoutesTest {

    /**
     * The getters read the current application and preferences on each access instead of keeping
     * them from construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = chutSharedPrefs(app)
    /**
     * The member number serves both for logging in and for looking up what the stub server stored
     * for that member.
     */
    private val member = "100000000001"

    @Before
    fun setUp() {
        StubServer.reset()
    }

    /** Starts SplashActivity as the launcher does and returns the first activity it starts. */
    private fun splashOpens(): Intent {
        Phone.launch(SplashActivity::class.java)
        // Splash is expected to start another activity; the !! fails the test if it started none.
        return Phone.nextStarted()!!
    }

    @Test
    fun notLoggedIn_registersPushTokenThenOpensTopics() {
        val next = splashOpens()

        assertEquals(TopicsActivity::class.java.name, next.component!!.className)
        val pushToken = prefs.getString("firebaseUserToken", null)!!
        // The token saved under firebaseUserToken must be one the stub server received as a
        // general, not-logged-in, registration.
        assertTrue(pushToken in StubServer.generalPushTokens())
    }

    /** Splash is not left under Topics, so Back there takes the app to the background. */
    @Test
    fun backOnTopicsLeavesTheApp() {
        // As in TopicsTest, firstLogin false takes the app past the welcome screen.
        prefs.edit().putBoolean("firstLogin", false).commit()
        val splash = Phone.launch(SplashActivity::class.java).get()
        val topics = Phone.start(Phone.nextStarted()!!)
        // Splash finishes once Topics is started, so Topics is the only screen left in the task.
        assertTrue(Phone.waitUntil { splash.isFinishing })

        topics.onBackPressed()
        // Back on Topics moves the task to the background, and Topics itself does not finish.
        assertTrue(shadowOf(topics).isTaskMovedToBack)
        assertFalse(topics.isFinishing)
    }

    @Test
    fun loggedIn_getsNewSessionTokenSendsUserInfoThenOpensTopics() {
        Phone.logIn(member)
        // The old token is kept to show that splash stored a new one.
        val oldToken = prefs.getString("sessionToken", null)

        val next = splashOpens()

        assertEquals(TopicsActivity::class.java.name, next.component!!.className)
        val sessionToken = prefs.getString("sessionToken", null)!!
        assertNotEquals(oldToken, sessionToken)
        // The stub server must tie the new session token to this member, and tie the stored push
        // token to this member too.
        assertEquals(member, StubServer.memberOfToken(sessionToken))
        assertEquals(prefs.getString("firebaseUserToken", null), StubServer.pushTokenOf(member))
    }

    /** Logged in, and the server answers the push token registration with an empty body: Topics still opens. */
    @Test
    fun loggedIn_blankPushTokenReply_stillOpensTopics() {
        Phone.logIn(member)
        // Io work is held on this scheduler so the listener below can switch replies before the
        // push token request is answered.
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        // The new session token is stored just before the push token is sent; Tf answers empty bodies from then on.
        val blankFromNowOn = OnSharedPreferenceChangeListener { _, key -> if (key == "sessionToken") StubServer.blankTfReplies = true }
        prefs.registerOnSharedPreferenceChangeListener(blankFromNowOn)
        try {
            Phone.launch(SplashActivity::class.java)
            // The main looper is idled first so splash sends its requests, then the queued io work
            // is run.
            shadowOf(Looper.getMainLooper()).idle()
            io.triggerActions()
            assertEquals(TopicsActivity::class.java.name, Phone.nextStarted()?.component?.className)
        } finally {
            prefs.unregisterOnSharedPreferenceChangeListener(blankFromNowOn)
            RxJavaPlugins.setIoSchedulerHandler(null)
        }
    }

    @Test
    fun forcedUpdate_opensUpdateScreenWhoseButtonOpensStorePage() {
        // With reply code 2 the update screen is shown, as the isUpdateMode check below confirms.
        StubServer.resultCode = 2

        val next = splashOpens()

        assertEquals(MaintenanceOrUpdate::class.java.name, next.component!!.className)
        // The default here is false, so the test passes only when the extra is present and true.
        assertTrue(next.getBooleanExtra(MaintenanceOrUpdate.isUpdateMode, false))
        val screen = Phone.start(next)
        screen.findViewById<CardView>(R.id.cvMaintOrUpClickToGo).performClick()
        val store = Phone.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The store URI is built from the app's package name.
        assertEquals(Uri.parse("market://details?id=${app.packageName}"), store.data)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun loggedInDuringMaintenance_opensMaintenanceScreen() {
        Phone.logIn(member)
        // Reply code 3 opens the maintenance screen even for a logged-in member.
        StubServer.resultCode = 3

        val next = splashOpens()

        assertEquals(MaintenanceOrUpdate::class.java.name, next.component!!.className)
        // The default here is true, so passing needs an isUpdateMode extra set to false.
        assertFalse(next.getBooleanExtra(MaintenanceOrUpdate.isUpdateMode, true))
    }

    @Test
    fun maintenanceScreen_buttonOpensOnlineShopAndLeaves() {
        // The screen is launched directly with isUpdateMode false, which puts it in maintenance
        // mode.
        val screen = Phone.launch(MaintenanceOrUpdate::class.java,
            Intent(app, MaintenanceOrUpdate::class.java).putExtra(MaintenanceOrUpdate.isUpdateMode, false)).get()

        screen.findViewById<CardView>(R.id.cvMaintOrUpClickToGo).performClick()

        val shop = Phone.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, shop.action)
        // In maintenance mode the button opens the online shop URL from resources, and the screen
        // finishes.
        assertEquals(Uri.parse(app.getString(R.string.url_online_shop)), shop.data)
        assertTrue(screen.isFinishing)
    }
}

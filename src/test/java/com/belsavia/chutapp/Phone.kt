package com.belsavia.chutapp

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.belsavia.chutapp.misc.chutSharedPrefs
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import java.time.Duration

/**
 * Drives the app under Robolectric as a phone does: the main looper runs while the network threads work, and
 * the activities that the app starts are started in turn.
 */
object Phone {

    /** Runs the main looper (100 ms of its clock a step) until the condition holds or the time is out. */
    fun waitUntil(seconds: Long = 10, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Lets the app run for a while. */
    fun run(seconds: Long) {
        waitUntil(seconds) { false }
    }

    /** Starts the manifest's content providers, as Android does at start (Robolectric leaves them to first use). */
    private fun startProviders() {
        val app = RuntimeEnvironment.getApplication()
        if (started == app) return
        started = app
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }

    private var started: Any? = null

    /** Starts an activity with the replacement server up. */
    fun <T : Activity> launch(activityClass: Class<T>, intent: Intent? = null): ActivityController<T> {
        StubServer.start()
        startProviders()
        return Robolectric.buildActivity(activityClass, intent).setup()
    }

    /** The next activity the app starts, within the time given, or null. */
    fun nextStarted(seconds: Long = 10): Intent? {
        var intent: Intent? = null
        waitUntil(seconds) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent != null
        }
        return intent
    }

    /** Starts the activity of an intent that the app gave. */
    fun start(intent: Intent): Activity =
        launch(Class.forName(intent.component!!.className) as Class<Activity>, intent).get()

    /** Follows the activities the app starts from the given one; returns where it lands. */
    fun follow(from: Activity, seconds: Long = 10): Activity {
        var current = from
        while (true) current = start(nextStarted(seconds)?.also { println("-> ${it.component?.shortClassName}") } ?: return current)
    }

    /** Prefs as a good login leaves them, for a seed member of the replacement server. */
    fun logIn(memberId: String = "100000000001", name: String = "如月 葵") {
        chutSharedPrefs(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("firstLogin", false)
            .putBoolean("isLoggedIn", true)
            .putString("memberId", memberId)
            .putString("memberNameFull", name)
            .putString("sessionToken", StubServer.issueAccessToken(memberId))
            .commit()
    }
}

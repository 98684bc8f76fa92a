package com.belsavia.chutapp

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.ui.activities.MychutActivity
import com.belsavia.chutapp.ui.activities.MychutLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class ShopFollowingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val member = "100000000001"

    @Before
    fun setUp() = StubServer.reset()

    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.rvShopFollowing)?.children?.toList() ?: emptyList()

    private fun heart(a: Activity, name: String): ImageView =
        rows(a).first { it.findViewById<TextView>(R.id.tvAdapterShopFollowingName).text == name }
            .findViewById(R.id.ivAdapterShopFollowingButton)

    private fun followed(a: Activity, name: String) =
        shadowOf(heart(a, name).drawable).createdFromResId == R.drawable.shop_detail_follow_red

    /** My Chut asked to open the following screen, as the login hands it on; waits for the list. */
    private fun openFollowing(intent: Intent = Intent(app, MychutActivity::class.java).putExtra("extra_open_screen", "shopFollowing")): ActivityController<MychutActivity> {
        val controller = Phone.launch(MychutActivity::class.java, intent)
        assertTrue(Phone.waitUntil(15) { rows(controller.get()).size == 4 })
        return controller
    }

    /** Starts the activity of an intent as Android does: one that finishes in onCreate is never started. */
    private fun start(intent: Intent): Activity {
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
        if (controller.get().isFinishing) controller.destroy() else controller.start().postCreate(null).resume().visible()
        return controller.get()
    }

    @Test
    fun followingListFollowsAShop() {
        Phone.logIn(member)
        val a = openFollowing().get()
        assertTrue(followed(a, "ストア渋谷"))
        assertTrue(!followed(a, "ストア横浜"))

        heart(a, "ストア横浜").performClick()
        assertTrue(Phone.waitUntil { followed(a, "ストア横浜") })
        assertEquals(listOf("1", "2"), StubServer.followsOf(member).sorted())
    }

    @Test
    fun unfollowAShop() {
        Phone.logIn(member)
        val a = openFollowing().get()
        heart(a, "ストア渋谷").performClick()
        assertTrue(Phone.waitUntil { !followed(a, "ストア渋谷") })
        assertEquals(emptyList<String>(), StubServer.followsOf(member))
    }

    @Test
    fun loggedOutUserLogsInAndComesBack() {
        Phone.logIn(member)
        val following = openFollowing()
        // the session ends while the screen is open (prefs as a logout leaves them)
        chutSharedPrefs(app).edit().clear().putBoolean("firstLogin", false).commit()
        heart(following.get(), "ストア横浜").performClick()

        val mychut = Phone.nextStarted()!!
        assertEquals("shopFollowing", mychut.getStringExtra("extra_from_screen"))
        following.pause().stop()
        start(mychut)
        val login = start(Phone.nextStarted()!!)
        assertTrue(login is MychutLoginActivity)
        assertTrue(Phone.waitUntil { login.findViewById<View>(R.id.btnLoginLogin) != null })
        login.findViewById<EditText>(R.id.etEmailFieldLogin).setText("aoi.kisaragi@example.com")
        login.findViewById<EditText>(R.id.etPasswordFieldLogin).setText("Kisaragi-2024")
        login.findViewById<View>(R.id.btnLoginLogin).performClick()

        val back = Phone.nextStarted(20)!!
        assertEquals("shopFollowing", back.getStringExtra("extra_open_screen"))
        assertTrue(followed(openFollowing(back).get(), "ストア渋谷"))
    }
}

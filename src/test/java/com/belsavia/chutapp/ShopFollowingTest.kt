/*
 * Covers the shop-following list reached from the Shop tab's card: following and unfollowing a
 * shop by tapping its heart, and a guest who taps a heart, logs in and comes back to the list.
 * Rows are found by shop name in the RecyclerView, and a shop counts as followed when its heart
 * shows the red follow drawable. The follows the server now holds are then read back from
 * StubServer. The guest path follows the started intents by hand, through a local start that skips
 * activities which finish in onCreate.
 */
package com.belsavia.chutapp

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.ui.activities.MychutActivity
import com.belsavia.chutapp.ui.activities.MychutLoginActivity
import com.belsavia.chutapp.ui.activities.ShopActivity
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

    /**
     * Only the row views the RecyclerView has laid out; empty while the list is absent.
     */
    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.rvShopFollowing)?.children?.toList() ?: emptyList()

    /**
     * Uses the first row with that name; throws NoSuchElementException when no such row is shown.
     */
    private fun heart(a: Activity, name: String): ImageView =
        rows(a).first { it.findViewById<TextView>(R.id.tvAdapterShopFollowingName).text == name }
            .findViewById(R.id.ivAdapterShopFollowingButton)

    private fun followed(a: Activity, name: String) =
        shadowOf(heart(a, name).drawable).createdFromResId == R.drawable.shop_detail_follow_red

    /** The following list in the host; waits for it. */
    private fun <T : Activity> listIn(controller: ActivityController<T>): ActivityController<T> {
        // Allows fifteen seconds for the four shops to appear as rows.
        assertTrue(Phone.waitUntil(15) { rows(controller.get()).size == 4 })
        return controller
    }

    /** The following list from the Shop tab's card. */
    private fun openFollowing(): ActivityController<ShopActivity> {
        val controller = Phone.launch(ShopActivity::class.java)
        // Waits for the card to exist before clicking it.
        assertTrue(Phone.waitUntil { controller.get().findViewById<View>(R.id.shopFollowingCardView) != null })
        controller.get().findViewById<View>(R.id.shopFollowingCardView).performClick()
        return listIn(controller)
    }

    /** Starts the activity of an intent as Android does: one that finishes in onCreate is never started. */
    private fun start(intent: Intent): Activity {
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
        // create alone runs onCreate; an activity that calls finish there is destroyed instead of
        // being taken through start, resume and visible, whereas Phone.start calls setup in every
        // case.
        if (controller.get().isFinishing) controller.destroy() else controller.start().postCreate(null).resume().visible()
        return controller.get()
    }

    @Test
    fun followingListFollowsAShop() {
        Phone.logIn(member)
        val a = openFollowing().get()
        // The seed member follows only this shop, as unfollowAShop shows when the server's list
        // becomes empty.
        assertTrue(followed(a, "ストア渋谷"))
        assertTrue(!followed(a, "ストア横浜"))

        heart(a, "ストア横浜").performClick()
        assertTrue(Phone.waitUntil { followed(a, "ストア横浜") })
        // Sorted, so the order in which the server keeps follows does not matter.
        assertEquals(listOf("1", "2"), StubServer.followsOf(member).sorted())

        // the toolbar's back arrow returns to the shop list
        a.findViewById<View>(R.id.ivToolbarBackArrow).performClick()
        // Back on the shop list, shown by its three children and the hamburger being visible
        // again.
        assertTrue(Phone.waitUntil { a.findViewById<LinearLayout>(R.id.shopListLinearLayout)?.childCount == 3 })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ivToolbarHamburger).visibility)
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
    fun guestSeesTheListLogsInAndComesBack() {
        chutSharedPrefs(app).edit().putBoolean("firstLogin", false).commit()
        val following = openFollowing()
        // A guest sees every heart unfollowed.
        assertTrue(listOf("ストア渋谷", "ストア横浜", "ストア梅田", "ストア神戸").none { followed(following.get(), it) })
        heart(following.get(), "ストア横浜").performClick()

        // A guest's heart tap starts My Chut, tagged with the screen the tap came from.
        val mychut = Phone.nextStarted()!!
        assertEquals("shopFollowing", mychut.getStringExtra("extra_from_screen"))
        // Pauses and stops the list, as happens when another activity covers it.
        following.pause().stop()
        start(mychut)
        // My Chut, opened by a guest, starts the login screen, which is then started in turn.
        val login = start(Phone.nextStarted()!!)
        assertTrue(login is MychutLoginActivity)
        assertTrue(Phone.waitUntil { login.findViewById<View>(R.id.btnLoginLogin) != null })
        login.findViewById<EditText>(R.id.etEmailFieldLogin).setText("aoi.kisaragi@example.com")
        login.findViewById<EditText>(R.id.etPasswordFieldLogin).setText("Kisaragi-2024")
        login.findViewById<View>(R.id.btnLoginLogin).performClick()

        // Longer wait, since login first goes to the server; the resulting intent asks for the
        // following screen to open again.
        val back = Phone.nextStarted(20)!!
        assertEquals("shopFollowing", back.getStringExtra("extra_open_screen"))
        // Launched with that intent, My Chut shows the list, which now shows the member's follow.
        assertTrue(followed(listIn(Phone.launch(MychutActivity::class.java, back)).get(), "ストア渋谷"))
    }
}

/*
 * Robolectric tests of TopicsActivity: the greeting, the special and news tabs, the special notice
 * popup, the unread bell, and the bottom bar shared by several screens. setUp pins the default
 * time zone to Asia/Tokyo so dates format the same everywhere, and marks the welcome screen as
 * passed and the notice as seen. tearDown restores the zone and takes down every activity started
 * through launch(). Fragments opened from the screen go into frameTopicsForFragments, so the
 * helpers poll the fragment manager for them. Notice tests set specialNotice on the activity's
 * ViewModelTopics to choose what the card does.
 */
package com.belsavia.chutapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belsavia.chutapp.data.TfSpecialInfo
import com.belsavia.chutapp.data.TfSpecialInfoDetail
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.ui.activities.ItemsActivity
import com.belsavia.chutapp.ui.activities.MychutActivity
import com.belsavia.chutapp.ui.activities.MychutLoginActivity
import com.belsavia.chutapp.ui.activities.ShopActivity
import com.belsavia.chutapp.ui.activities.ShopSubActivity
import com.belsavia.chutapp.ui.activities.TopicsActivity
import com.belsavia.chutapp.ui.fragments.SimpleWebViewFragment
import com.belsavia.chutapp.ui.fragments.TopicsInfoItemDetailsFragment
import com.belsavia.chutapp.viewmodel.ViewModelTopics
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer
import java.util.TimeZone

/** The topics screen: greeting, special and news tabs, the special notice, the unread bell; the bottom bar. */
@RunWith(RobolectricTestRunner::class)
class TopicsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every controller made through launch() is collected here so tearDown can destroy it.
     */
    private val launched = mutableListOf<ActivityController<*>>()
    /**
     * The property is initialised before setUp runs, so it holds the zone in force before the test
     * changed it.
     */
    private val timeZone = TimeZone.getDefault()

    @Before
    fun setUp() {
        StubServer.reset()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        // Past the welcome screen; the special notice only where a test asks for it.
        chutSharedPrefs(app).edit().putBoolean("firstLogin", false).putBoolean("notice_seen", true).commit()
    }

    @After
    fun tearDown() {
        TimeZone.setDefault(timeZone)
        // runCatching lets every controller be torn down even when one cannot go through pause,
        // stop and destroy again.
        launched.forEach { runCatching { it.pause().stop().destroy() } }
    }

    private fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Phone.launch(cls, intent).also { launched += it }.get()

    private fun topics(intent: Intent? = null) = launch(TopicsActivity::class.java, intent)

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Each call takes the next entry off the queue of started activities, and gives null when none
     * is left.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    /**
     * Null while the item at that position is not bound to a view.
     */
    private fun holder(rv: RecyclerView, position: Int): View? = rv.findViewHolderForAdapterPosition(position)?.itemView

    /**
     * Polls until the frame holds a SimpleWebViewFragment whose WebView has loaded a URL. The
     * waitUntil result is ignored, so on timeout this returns null and the caller's assertEquals
     * fails.
     */
    private fun webFragmentUrl(topics: TopicsActivity): String? {
        var url: String? = null
        Phone.waitUntil {
            val web = (topics.supportFragmentManager.findFragmentById(R.id.frameTopicsForFragments) as? SimpleWebViewFragment)
                ?.view?.findViewById<WebView>(R.id.wvSimple)
            url = web?.let { shadowOf(it).lastLoadedUrl }
            url != null
        }
        return url
    }

    @Test
    fun greetsTheMemberOrTheGuestAboveTwoTabs() {
        val guest = topics()
        // With no login the greeting uses the guest name.
        assertEquals("こんにちは、ゲストさん", text(guest.window.decorView, R.id.tvTopicsUserNameGreeting))
        val tabs = guest.findViewById<TabLayout>(R.id.tabLayoutInfoAct)
        assertEquals(listOf("特集", "お知らせ"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        Phone.logIn()
        // Phone.logIn() with no argument logs in a member whose name the greeting shows as 如月 葵.
        assertEquals("こんにちは、如月 葵さん", text(topics().window.decorView, R.id.tvTopicsUserNameGreeting))
        // A PASSED_NAME extra takes the place of the stored member name in the greeting.
        val named = topics(Intent(app, TopicsActivity::class.java).putExtra(TopicsActivity.PASSED_NAME, "葵"))
        assertEquals("こんにちは、葵さん", text(named.window.decorView, R.id.tvTopicsUserNameGreeting))
    }

    @Test
    fun specialTabListsTheTopVisualsAndOpensTheTappedOnesLink() {
        val topics = topics()
        val list = topics.findViewById<RecyclerView>(R.id.rvInfoSpecial)
        assertTrue(Phone.waitUntil { list.adapter?.itemCount == 3 })
        // Scrolling brings position 2 into view, so its holder is bound before it is clicked.
        list.scrollToPosition(2)
        assertTrue(Phone.waitUntil { holder(list, 2) != null })
        holder(list, 2)!!.findViewById<ImageView>(R.id.ivAdapterSpecial).performClick()
        assertEquals("https://example.com/special/gift", webFragmentUrl(topics))
    }

    @Test
    fun newsTabListsTheNewsAndShowsTheTappedItemWithItsRelatedItems() {
        val topics = topics()
        // Tab 1 is the news tab; its list fills only after the tab is selected.
        topics.findViewById<TabLayout>(R.id.tabLayoutInfoAct).getTabAt(1)!!.select()
        val list = topics.findViewById<RecyclerView>(R.id.rvInfoInfo)
        assertTrue(Phone.waitUntil { holder(list, 2) != null })
        val first = holder(list, 0)!!
        // Dates are written as year.month.day in the Tokyo zone set in setUp. The first item is
        // read from the Top views, the third from the Bottom views.
        assertEquals("2024.09.01", text(first, R.id.tvAdapterInfoDateTop))
        assertEquals("秋の新作コレクション", text(first, R.id.tvAdapterInfoDetailsTop))
        assertEquals("2023.12.20", text(holder(list, 2)!!, R.id.tvAdapterInfoDateBottom))

        first.performClick()
        var detail: View? = null
        assertTrue(Phone.waitUntil {
            detail = (topics.supportFragmentManager.findFragmentById(R.id.frameTopicsForFragments) as? TopicsInfoItemDetailsFragment)?.view
            detail != null
        })
        val view = detail!!
        val content = view.findViewById<WebView>(R.id.wvInfoDetailsContent)
        // The article body is loaded as data with loadDataWithBaseURL, so the check reads the HTML
        // that was passed in.
        assertTrue(shadowOf(content).lastLoadDataWithBaseURL.data.contains("<p>秋の新作が入荷しました。</p>"))
        // Robolectric does not finish page loads by itself, so onPageFinished is called by hand.
        // After that, llMakeVisAfterLoad must become visible.
        shadowOf(content).webViewClient.onPageFinished(content, null)
        assertTrue(Phone.waitUntil { view.findViewById<View>(R.id.llMakeVisAfterLoad).isShown })
        assertEquals("2024.09.01", text(view, R.id.tvInfoDetailsDate))
        assertEquals("秋の新作コレクション", text(view, R.id.tvInfoDetailsTitle))
        assertEquals("ストア渋谷", text(view, R.id.tvInfoDetailsStoreName))

        val related = view.findViewById<RecyclerView>(R.id.rvRelatedItems)
        // The related items' pictures load asynchronously; a drawable on the second one shows the
        // list is filled.
        assertTrue(Phone.waitUntil { holder(related, 1)?.findViewById<ImageView>(R.id.ivRelatedItemPic)?.drawable != null })
        val second = holder(related, 1)!!
        assertEquals("ショーツ ボルドー", text(second, R.id.tvRelatedItemName))
        // The price is shown with a thousands separator and 円(税込).
        assertEquals("2,000円(税込)", text(second, R.id.tvRelatedItemPrice))
        second.performClick()
        assertEquals("https://example.com/items/SH-2001", webFragmentUrl(topics))

        // Back on the news page, the user goes back once more just as it finishes loading.
        topics.onBackPressed()
        var again: WebView? = null
        assertTrue(Phone.waitUntil {
            again = (topics.supportFragmentManager.findFragmentById(R.id.frameTopicsForFragments) as? TopicsInfoItemDetailsFragment)
                ?.view?.findViewById(R.id.wvInfoDetailsContent)
            again != null
        })
        shadowOf(again!!).webViewClient.onPageFinished(again, null)
        shadowOf(Looper.getMainLooper()).idle() // its worker thread starts
        // The pause gives the worker thread that started on the idle time to run before the next
        // Back.
        Thread.sleep(500)
        topics.onBackPressed()
        Phone.run(1)
    }

    @Test
    fun specialNoticeShowsOverABlurUntilTappedOutsideAndThenStaysSeen() {
        // The notice is marked unseen so the popup appears on this launch.
        chutSharedPrefs(app).edit().putBoolean("notice_seen", false).commit()
        val topics = topics()
        val popup = topics.findViewById<View>(R.id.relativeSpecial)
        assertTrue(Phone.waitUntil { popup.isShown })
        assertEquals("秋のフィッティングフェア", text(popup, R.id.tv_title))
        assertEquals("全店でフィッティングフェアを開催中です。", text(popup, R.id.tv_body))
        // While the popup is open, both blur layers cover the screen and the bottom bar.
        assertTrue(topics.findViewById<View>(R.id.blurView).isShown && topics.findViewById<View>(R.id.blurNaviView).isShown)

        popup.performClick()
        assertFalse(popup.isShown)
        assertFalse(topics.findViewById<View>(R.id.blurView).isShown || topics.findViewById<View>(R.id.blurNaviView).isShown)
        // Closing the popup stores notice_seen, so the next launch must not show it.
        assertTrue(chutSharedPrefs(app).getBoolean("notice_seen", false))

        val again = topics()
        val viewModel = ViewModelProviders.of(again).get(ViewModelTopics::class.java)
        // The test waits until the notice data has arrived, so a popup that stays hidden is not
        // just data still loading.
        assertTrue(Phone.waitUntil { viewModel.specialNotice.value != null })
        // This wait is expected to time out: after two rounds the popup is still not shown.
        assertFalse(Phone.waitUntil(2) { again.findViewById<View>(R.id.relativeSpecial).isShown })
    }

    @Test
    fun tappingTheNoticeCardFollowsItsTarget() {
        chutSharedPrefs(app).edit().putBoolean("notice_seen", false).commit()
        val topics = topics()
        val popup = topics.findViewById<View>(R.id.relativeSpecial)
        val viewModel = ViewModelProviders.of(topics).get(ViewModelTopics::class.java)
        fun tap(target: String?) {
            // A null target keeps the notice the server sent; any other value replaces it with a
            // notice whose target_url is that value.
            target?.let {
                viewModel.specialNotice.value = TfSpecialInfoDetail().apply {
                    resultCode = 0
                    topSpecialInfo = TfSpecialInfo().apply {
                        image_url = "http://127.0.0.1:18431/img/special-notice.png"
                        target_url = it
                    }
                }
            }
            assertTrue(Phone.waitUntil { popup.isShown })
            topics.findViewById<View>(R.id.cvSpecial).performClick()
            assertFalse(popup.isShown)
        }

        tap(null) // the server's notice: findshop
        assertEquals(ShopActivity::class.java.name, started().component!!.className)
        // A plain URL and one prefixed with "out " both open ACTION_VIEW with the bare URL.
        for ((target, data) in listOf("https://example.com/fair" to "https://example.com/fair", "out https://example.com/out" to "https://example.com/out")) {
            tap(target)
            started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(Uri.parse(data), it.data) }
        }
        launched.last().pause().resume() // a system dialog covers the screen for a moment
        // findshop>2101 opens ShopSubActivity for shop 2101 through the enumextra extra.
        tap("findshop>2101")
        started().let { assertEquals(ShopSubActivity::class.java.name, it.component!!.className); assertEquals("2101", it.getStringExtra("enumextra")) }
        // Each target opens MychutActivity. mycard gives no position extra, so get returns null;
        // the others give positions 1 to 3.
        for ((target, position) in listOf("mycard" to null, "message" to 1, "carte" to 2, "log" to 3)) {
            tap(target)
            started().let {
                assertEquals(MychutActivity::class.java.name, it.component!!.className)
                assertEquals(position, it.extras?.get("position"))
            }
        }
        tap("special")
        // The special target starts no activity.
        assertNull(started())
        tap("info")
        // The info target switches the pager to the news page at index 1.
        assertTrue(Phone.waitUntil { topics.findViewById<ViewPager>(R.id.viewPagerTopicsAct).currentItem == 1 })
        tap("in https://example.com/in")
        // A target prefixed with "in " opens the URL in the in-app web fragment instead.
        assertEquals("https://example.com/in", webFragmentUrl(topics))
    }

    @Test
    fun bellShowsADotWhileAMessageIsUnreadAndOpensMyChut() {
        Phone.logIn()
        val topics = topics()
        val bell = topics.findViewById<ImageView>(R.id.ivPushIcon)
        assertEquals(R.drawable.push_notification, shadowOf(bell.drawable).createdFromResId)
        // As the push service marks a message to read.
        chutSharedPrefs(app).edit().putBoolean("pleaseReadMsg", true).commit()
        // The bell changes right after the commit with no wait, so the screen reacts to the
        // preference change itself.
        assertEquals(R.drawable.push_notification_dot, shadowOf(bell.drawable).createdFromResId)

        bell.performClick()
        started().let {
            assertEquals(MychutActivity::class.java.name, it.component!!.className)
            // The bell tells MychutActivity it was opened for a push message through SENT_BY_PUSH
            // set to 1.
            assertEquals(1, it.getIntExtra(MychutActivity.SENT_BY_PUSH, 0))
        }
    }

    @Test
    fun bottomBarOnEveryScreenStartsTheOtherScreensAlsoAfterComingBack() {
        Phone.logIn()
        // Each bottom bar tab is mapped to the activity it must start.
        val tabs = mapOf(R.id.navTop to ItemsActivity::class.java, R.id.navShop to ShopActivity::class.java,
            R.id.navMyChut to MychutActivity::class.java, R.id.navTopics to TopicsActivity::class.java)
        // Each screen is paired with its own tab, which is left out of the clicks, since a screen
        // is not expected to start itself.
        val screens = listOf(ItemsActivity::class.java to R.id.navTop, TopicsActivity::class.java to R.id.navTopics,
            ShopActivity::class.java to R.id.navShop, ShopSubActivity::class.java to R.id.navShop,
            MychutActivity::class.java to R.id.navMyChut, MychutLoginActivity::class.java to R.id.navMyChut)
        for ((screen, own) in screens) {
            val controller = Phone.launch(screen).also { launched += it }
            repeat(2) {
                for ((tab, target) in tabs - own) {
                    // The queue is emptied first, so started() after the click shows only what
                    // that click started.
                    while (started() != null) Unit
                    controller.get().findViewById<View>(tab).performClick()
                    // The message names the screen and the target, so a failure shows which tab on
                    // which screen went wrong.
                    assertEquals("${screen.simpleName} -> ${target.simpleName}", target.name, started()?.component?.className)
                }
                // The user goes to the other screen and comes back.
                controller.pause().stop().restart().start().resume()
            }
        }
    }
}

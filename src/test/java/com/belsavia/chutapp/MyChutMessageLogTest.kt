/*
 * Tests the message and log tabs of My Chut against the stub server. open logs in and launches the
 * screen. tapTab taps a tab and waits for the ViewPager to reach that page. list and row read a
 * page's RecyclerView and bind a row by scrolling to it. One test covers the unread flag and what
 * each kind of message target does when tapped. The other covers purchase slips and the paging of
 * the log list.
 */
package com.belsavia.chutapp

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.ui.activities.MychutActivity
import com.belsavia.chutapp.ui.activities.ShopActivity
import com.belsavia.chutapp.ui.activities.ShopSubActivity
import com.belsavia.chutapp.ui.activities.TopicsActivity
import com.google.android.material.tabs.TabLayout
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
import stubserver.StubServer

/** My Chut message tab (the list and where a tapped message leads) and log tab (purchases, paging). */
@RunWith(RobolectricTestRunner::class)
class MyChutMessageLogTest {

    @Before
    fun setUp() = StubServer.reset()

    /**
     * Logs in before launching, so the screen has a member to load.
     */
    private fun open(): MychutActivity {
        Phone.logIn()
        return Phone.launch(MychutActivity::class.java).get()
    }

    private fun tapTab(a: MychutActivity, position: Int) {
        a.findViewById<TabLayout>(R.id.tablayoutMychutAct).getTabAt(position)!!.view.performClick()
        // Tapping a tab only asks the pager to move, so the test waits for currentItem to match
        // before going on.
        assertTrue(Phone.waitUntil { pager(a).currentItem == position })
    }

    private fun pager(a: MychutActivity) = a.findViewById<ViewPager>(R.id.viewpagerMychutAct)

    /**
     * Pages are indexed as in the pager: 0 card, 1 message, 2 carte, 3 log. These are the page
     * numbers the target test expects.
     */
    private fun list(a: MychutActivity, page: Int) =
        a.viewModel.fragmentList[page].requireView().findViewById<RecyclerView>(R.id.rvOnlyRvLayout)

    private fun row(list: RecyclerView, position: Int): View {
        // Scrolled first, because holders exist only for laid-out rows.
        list.scrollToPosition(position)
        assertTrue(Phone.waitUntil { list.findViewHolderForAdapterPosition(position) != null })
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun messageTabListsMessagesAndClearsTheUnreadFlag() {
        val prefs = chutSharedPrefs(RuntimeEnvironment.getApplication())
        // Sets the unread flag and a systemTime value before launch, so the test can see which of
        // them the message tab clears.
        prefs.edit().putBoolean("pleaseReadMsg", true).putLong("systemTime", 1L).commit()
        val a = open()
        // Nine messages load with the screen, before the message tab is shown.
        assertTrue(Phone.waitUntil { list(a, 1).adapter?.itemCount == 9 })
        // Loading the messages alone leaves the flag set.
        assertTrue(prefs.getBoolean("pleaseReadMsg", false))

        tapTab(a, 1)
        assertFalse(prefs.getBoolean("pleaseReadMsg", true))
        // Showing the tab clears the flag and removes systemTime entirely, not just resets it.
        assertFalse(prefs.contains("systemTime"))
        val newest = row(list(a, 1), 0)
        assertEquals("秋の特集を公開しました", newest.text(R.id.tvTitle))
        assertEquals("新作コレクションをご覧ください。", newest.text(R.id.tvMessageDetails))
        assertEquals("2024.09.01", newest.text(R.id.tvMessageDate))
        assertEquals(View.VISIBLE, newest.findViewById<View>(R.id.ivMessageArrow).visibility)
        assertTrue(Phone.waitUntil { newest.findViewById<ImageView>(R.id.ivMessageOffer).drawable != null })
    }

    @Test
    fun tappedMessagesLeadWhereTheirTargetsSay() {
        // the coupon message's target names a coupon whose id has capitals
        StubServer.editSeed { seed ->
            seed.coupons.first { it.couponId == "101" }.couponId = "CP101"
            // Coupon 101 is renamed CP101 and its message target changed to match. Opening the
            // coupon below then shows that a mixed-case id in a target still finds its coupon.
            seed.pushes.first { it.targetUrl == "mycard>101>1" }.targetUrl = "mycard>CP101>1"
        }
        val a = open()
        // Also waits for the coupons, since the coupon target needs them to find CP101.
        assertTrue(Phone.waitUntil { list(a, 1).adapter?.itemCount == 9 && a.viewModel.coupons.value != null })
        tapTab(a, 1)
        // Rows are found by the index of their target in the view model's message list. This
        // relies on the list showing messages in that same order.
        val targets = a.viewModel.messages.value!!.map { it.targetUrl }
        // Moves the pager to the starting page before each tap, so a page change afterwards can
        // only come from the tapped message.
        fun tap(target: String, from: Int = 1) {
            pager(a).currentItem = from
            row(list(a, 1), targets.indexOf(target)).performClick()
        }
        // Taps the message, then takes the activity intent the tap started.
        fun started(target: String) = tap(target).let { Phone.nextStarted()!! }

        assertEquals(TopicsActivity::class.java.name, started("manual").component!!.className)
        assertEquals(ShopActivity::class.java.name, started("findshop").component!!.className)
        started("findshop>2101").let {
            assertEquals(ShopSubActivity::class.java.name, it.component!!.className)
            assertEquals("2101", it.getStringExtra("enumextra"))
        }
        // Each of these taps starts from page 1, so landing on 0, 2 or 3 shows the target moved
        // the pager. The target is used as the assertion message.
        for ((target, page) in listOf("mycard" to 0, "carte" to 2, "log" to 3)) {
            tap(target)
            assertEquals(target, page, pager(a).currentItem)
        }
        // The message target is tapped from page 3, since from page 1 a change could not be seen.
        tap("message", from = 3)
        assertEquals(1, pager(a).currentItem)

        // A target of the form mycard>id>… opens that coupon's detail in place.
        tap("mycard>CP101>1")
        assertTrue(Phone.waitUntil { a.supportFragmentManager.findFragmentByTag("couponDetailedFrag")?.view != null })
        val coupon = a.supportFragmentManager.findFragmentByTag("couponDetailedFrag")!!
        assertEquals("ご来店 500円OFFクーポン", coupon.requireView().text(R.id.tvCouponDetailTitle))
        a.onBackPressed()

        val url = "https://example.com/special/autumn"
        // A plain address opens in the WebView of the over-navigation container.
        tap(url)
        assertTrue(Phone.waitUntil {
            a.supportFragmentManager.findFragmentById(R.id.frameMychutOverNavi)?.view?.findViewById<WebView>(R.id.wvSimple)
                ?.let { shadowOf(it).lastLoadedUrl } == url })
        // No activity is waiting to start after the address tap, so the page opened inside this
        // screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun logTabShowsPurchasesAndLoadsTheNextPageAtTheEnd() {
        val a = open()
        tapTab(a, 3)
        val log = list(a, 3)
        // The first page of the log holds ten slips.
        assertTrue(Phone.waitUntil { log.adapter?.itemCount == 10 })

        // SLP240011: points used and earned, one item
        val used = row(log, 2)
        assertEquals("2024.06.16", used.text(R.id.tvLogDate02))
        assertEquals("ストア渋谷", used.text(R.id.tvLogShopName))
        assertEquals(View.VISIBLE, used.findViewById<View>(R.id.groupPointsUsed).visibility)
        assertEquals("500pt", used.text(R.id.tvLogPointsUsed))
        assertEquals("78pt", used.text(R.id.tvLogPointEarned))
        // SLP240012: three items, the total under the last; no colour for the pouch
        val three = row(log, 1)
        assertEquals(View.GONE, three.findViewById<View>(R.id.groupPointsUsed).visibility)
        val items = three.findViewById<LinearLayout>(R.id.linearLayoutItemHolder)
        // Three items give four children, so the items sit at children 1 to 3. The total appears
        // only under the last item.
        assertEquals(4, items.childCount)
        val bra = items.getChildAt(1)
        assertEquals("BR-1001", bra.text(R.id.tvLogItemNumber))
        assertEquals("¥6,500", bra.text(R.id.tvLogItemPrice))
        assertEquals("BK / C70", bra.text(R.id.tvLogItemColorAndSize))
        assertEquals(View.VISIBLE, bra.findViewById<View>(R.id.tvLogItemColorAndSize).visibility)
        assertEquals(View.GONE, bra.findViewById<View>(R.id.groupLogTotalOrderAmount).visibility)
        val pouch = items.getChildAt(3)
        // The pouch has no colour or size, so that line is hidden rather than left empty.
        assertEquals(View.GONE, pouch.findViewById<View>(R.id.tvLogItemColorAndSize).visibility)
        assertEquals(View.VISIBLE, pouch.findViewById<View>(R.id.groupLogTotalOrderAmount).visibility)
        assertEquals("¥10,500", pouch.text(R.id.tvLogItemTotal))

        // the end of the list brings the last 3 slips
        log.scrollBy(0, 100000)
        assertTrue(Phone.waitUntil { log.adapter?.itemCount == 13 })
        val oldest = row(log, 12)
        assertEquals("2023.06.03", oldest.text(R.id.tvLogDate02))
        assertEquals("BR-1001", oldest.findViewById<LinearLayout>(R.id.linearLayoutItemHolder).getChildAt(1).text(R.id.tvLogItemNumber))

        // loaded again (as a new My Chut over the kept view model does), the log starts over from the newest
        a.viewModel.updateOrderHistory()
        assertTrue(Phone.waitUntil { log.adapter?.itemCount == 10 })
        assertEquals("2024.09.07", row(log, 0).text(R.id.tvLogDate02))
    }
}

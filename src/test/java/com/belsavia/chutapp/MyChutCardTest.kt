/*
 * Tests the card tab of the My Chut screen against the stub server: the member card row, the
 * coupon rows, a coupon's detail page, and using a coupon. openCardTab logs member 1 in, launches
 * the screen and waits until the card list holds four rows. Every other step reads that list
 * through cardList and row. openCoupon taps a row and returns the detail fragment found under its
 * tag. The screen field is overwritten by each openCardTab call, so a test that launches twice has
 * to keep the first controller itself. StubServer.reset runs before each test, so a seed edited in
 * one test does not carry into the next.
 */
package com.belsavia.chutapp

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.belsavia.chutapp.data.UsedCoupon
import com.belsavia.chutapp.ui.activities.MychutActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer
import java.text.SimpleDateFormat
import java.util.Calendar

/** My Chut card tab: the member card, the coupons, a coupon's detail and its use. */
@RunWith(RobolectricTestRunner::class)
class MyChutCardTest {

    @Before
    fun setUp() = StubServer.reset()

    /**
     * Controller of the most recent launch. openCardTab reassigns it, and the coupon-use test
     * pauses and resumes the first screen through a copy it takes before the second launch.
     */
    private lateinit var screen: ActivityController<MychutActivity>

    /** Member 1 logged in, My Chut open on its card tab with the card and coupons 102, 101, 103 loaded. */
    private fun openCardTab(): MychutActivity {
        Phone.logIn()
        screen = Phone.launch(MychutActivity::class.java)
        val activity = screen.get()
        // Four rows means the card row plus the three coupons. Waiting on the count ensures every
        // row's data has arrived before any row is read.
        assertTrue(Phone.waitUntil { cardList(activity).adapter?.itemCount == 4 })
        return activity
    }

    /**
     * Page 0 of the view model's fragment list is the card tab. requireView throws until that
     * fragment's view exists, so this is called only after a launch.
     */
    private fun cardList(a: MychutActivity) =
        a.viewModel.fragmentList[0].requireView().findViewById<RecyclerView>(R.id.rvOnlyRvLayout)

    /** The row at a position of a list, scrolled into view. */
    private fun row(list: RecyclerView, position: Int): View {
        // A RecyclerView binds holders only for laid-out positions, so the row is scrolled into
        // place first. Until then, findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position)
        assertTrue(Phone.waitUntil { list.findViewHolderForAdapterPosition(position) != null })
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Compares drawables by the resource id they were created from, as Robolectric records it,
     * rather than by pixels.
     */
    private fun drawableRes(v: ImageView) = shadowOf(v.drawable).createdFromResId

    /** The address loaded by the page opened over the screen, or null. */
    private fun overlayUrl(a: MychutActivity) = a.supportFragmentManager.findFragmentById(R.id.frameMychutEntireOverlay)
        ?.view?.findViewById<WebView>(R.id.wvSimple)?.let { shadowOf(it).lastLoadedUrl }

    /**
     * Positions 1 to 3 are coupons 102, 101 and 103, in list order. The fragment is only returned
     * once its view exists, so callers can call requireView on it straight away.
     */
    private fun openCoupon(a: MychutActivity, position: Int): Fragment {
        row(cardList(a), position).performClick()
        assertTrue(Phone.waitUntil { a.supportFragmentManager.findFragmentByTag("couponDetailedFrag")?.view != null })
        return a.supportFragmentManager.findFragmentByTag("couponDetailedFrag")!!
    }

    @Test
    fun cardShowsMemberAndCouponsAndItsLinksOpenPages() {
        // Every later check assumes row 0 is the card and rows 1 to 3 are the coupons.
        val a = openCardTab()
        val card = row(cardList(a), 0)
        assertEquals("ID：CH01234567", card.text(R.id.tvUserID))
        assertNotNull(card.findViewById<ImageView>(R.id.ivMembersCardBarcode).drawable)
        assertEquals(R.drawable.members_card_header_gold, drawableRes(card.findViewById(R.id.ivMembersCardHeader)))
        assertEquals(R.drawable.members_card_status_bar_gold, drawableRes(card.findViewById(R.id.ivMembersCardStatusBar)))
        assertEquals("PLATINUM", card.text(R.id.tvMembersCardNextRank))
        assertEquals("¥75,500", card.text(R.id.tvMembersCardMoneySpent))
        assertEquals("¥24,500", card.text(R.id.tvMembersCardMoneyUntilNextRank))
        // The expected renewal is the first day of next month, computed from today. A run on any
        // day of a month expects day 1 of the following month, written as yyyy.MM.dd.
        val renewal = Calendar.getInstance().apply { add(Calendar.MONTH, 1); set(Calendar.DAY_OF_MONTH, 1) }
        assertEquals(SimpleDateFormat("yyyy.MM.dd").format(renewal.time), card.text(R.id.tvMembersCardStageRenewal))
        assertEquals("1,280pt", card.text(R.id.tvMembersPoints))
        assertEquals("2030.03.31", card.text(R.id.tvMembersCardPointExpireDate))
        assertEquals(View.GONE, card.findViewById<View>(R.id.groupMembersCardNoCoupons).visibility)

        // coupons, newest first; the special-offer tag on the first only
        val first = row(cardList(a), 1)
        // Row 1 holds coupon 102, the newest, and it is the only row whose special-offer tag is
        // visible.
        assertEquals("お誕生月 10%OFFクーポン", first.text(R.id.tvMyCardCouponDetails))
        assertEquals("2024.05.01", first.text(R.id.tvMyCardCouponDate))
        assertEquals("：2024.05.01 〜 2035.05.31", first.text(R.id.tvMyCardCouponValidity))
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.tvMyCardCouponSpecialOffer).visibility)
        val second = row(cardList(a), 2)
        assertEquals("ご来店 500円OFFクーポン", second.text(R.id.tvMyCardCouponDetails))
        assertEquals(View.GONE, second.findViewById<View>(R.id.tvMyCardCouponSpecialOffer).visibility)
        // The coupon image loads after the row is bound, so the test waits for a drawable rather
        // than reading it at once.
        assertTrue(Phone.waitUntil { second.findViewById<ImageView>(R.id.ivMyCardCouponImage).drawable != null })

        // the rank-up program link and the gear open their pages over the screen
        row(cardList(a), 0).findViewById<View>(R.id.tvMembersCardRankUpProgram).performClick()
        // The overlay is found by container id, and its WebView's last loaded address shows which
        // page opened.
        assertTrue(Phone.waitUntil { overlayUrl(a) == "https://example.com/rankup" })
        // Back closes the rank-up page before the gear is tapped, so the gear opens its page on a
        // bare screen.
        a.onBackPressed()
        row(cardList(a), 0).findViewById<View>(R.id.ivMycutGear).performClick()
        assertTrue(Phone.waitUntil { overlayUrl(a) == "https://example.com/account/settings" })
    }

    @Test
    fun couponDetailShowsTheCouponAndUsingItRecordsTheUse() {
        val shops = "https://example.com/shops"
        // The seed is edited before launch, so coupon 101's body arrives with a second <%...%>
        // link on the same line as the first.
        StubServer.editSeed { seed -> seed.coupons.first { it.couponId == "101" }.body += "店舗は<%$shops%>へ。" }
        val a = openCardTab()
        // Holds the first controller, because openCardTab is called again below and replaces
        // screen.
        val first = screen
        // Position 2 is coupon 101.
        val detail = openCoupon(a, 2).requireView()
        assertEquals("2024.04.01", detail.text(R.id.tvCouponDetailsDate))
        assertEquals("ご来店 500円OFFクーポン", detail.text(R.id.tvCouponDetailTitle))
        // The period shows the year once, then month.day and time on each side of the separator.
        assertEquals("2024.04.01 - 00:00 〜 12.31 - 23:59", detail.text(R.id.tvCouponDetailValidPeriod))
        assertTrue(Phone.waitUntil { detail.findViewById<ImageView>(R.id.ivCouponDetailPic).drawable != null })

        // the <%...%> links, two on a line: markers gone, each address clickable, a tap opens it
        val body = detail.findViewById<TextView>(R.id.tvCouponDetailBody).text as Spanned
        val link = "https://example.com/coupon/101"
        // The text keeps both addresses but drops the <%%> markers around them.
        assertEquals("お会計の際にこの画面をスタッフにお見せください。\n詳しくは${link}をご覧ください。店舗は${shops}へ。", body.toString())
        // getSpans does not promise any order, so the spans are sorted by start to line up with
        // listOf(link, shops).
        val spans = body.getSpans(0, body.length, ClickableSpan::class.java).sortedBy { body.getSpanStart(it) }
        assertEquals(listOf(link, shops), spans.map { body.substring(body.getSpanStart(it), body.getSpanEnd(it)) })
        val span = spans[0]
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // Registers an activity for the view intent, so the shadow package manager can resolve it
        // when the span is tapped.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(view,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        span.onClick(detail.findViewById(R.id.tvCouponDetailBody))
        assertEquals(Uri.parse(link), Phone.nextStarted()?.data)

        // a tapped notification opens another My Chut over this one, showing coupon 102; Back closes it
        first.pause().stop()
        // The second launch reassigns screen. Its card list loads over the stopped first screen,
        // and coupon 102 (position 1) is opened there.
        openCoupon(openCardTab(), 1)
        // screen now points to the second controller, so this closes only the second screen before
        // the first is restarted. The detail view from the first screen stays in use.
        screen.pause().stop().destroy()
        first.restart().resume()

        // use coupon: asked first, then recorded and greyed (even when an overlay paused the screen meanwhile)
        val button = detail.findViewById<Button>(R.id.btnCouponDetails)
        button.performClick()
        assertTrue(Phone.waitUntil { a.supportFragmentManager.findFragmentByTag("PromptFrag")?.view != null })
        val prompt = a.supportFragmentManager.findFragmentByTag("PromptFrag")!!.requireView()
        assertEquals("このクーポンを使用しますか？", prompt.text(R.id.tvPrompFragBody))
        // A pause and resume between the prompt and the answer. The use must still be recorded and
        // the button greyed after it.
        first.pause().resume()
        prompt.findViewById<View>(R.id.tvPromptFragYes).performClick()
        assertTrue(Phone.waitUntil { button.text.toString() == "使用済み" })
        assertEquals(R.drawable.button_login_grey_out, shadowOf(button.background).createdFromResId)
        // With no click listener left, the used button cannot be tapped again.
        assertFalse(button.hasOnClickListeners())
        // The use is stored in Realm under this key. The expired-and-used test inserts the same
        // key to mark 101 as used.
        assertNotNull(Realm.getDefaultInstance().where(UsedCoupon::class.java)
            .equalTo("uniqueId", "1012024-04-01 10:00:001").findFirst())
    }

    @Test
    fun expiredAndUsedCouponsShowGreyed() {
        val a = openCardTab()
        // a fresh coupon can be used
        val fresh = openCoupon(a, 1).requireView().findViewById<Button>(R.id.btnCouponDetails)
        // Row 1 is coupon 102, still valid, so its button keeps a click listener.
        assertTrue(fresh.hasOnClickListeners())
        a.onBackPressed()

        // 103 ended on 2024-06-01
        val expired = openCoupon(a, 3).requireView().findViewById<Button>(R.id.btnCouponDetails)
        // Row 3 is coupon 103, which ended before today, so the button shows the expired text.
        assertEquals("このクーポンは有効期限切れです", expired.text.toString())
        assertEquals(R.drawable.button_login_grey_out, shadowOf(expired.background).createdFromResId)
        assertFalse(expired.hasOnClickListeners())
        a.onBackPressed()

        // 101 used on an earlier visit
        Realm.getDefaultInstance().insertOrUpdate(UsedCoupon().apply { uniqueId = "1012024-04-01 10:00:001" })
        val used = openCoupon(a, 2).requireView().findViewById<Button>(R.id.btnCouponDetails)
        assertEquals("このクーポンは利用済みです", used.text.toString())
        assertEquals(R.drawable.button_login_grey_out, shadowOf(used.background).createdFromResId)
        assertFalse(used.hasOnClickListeners())
    }
}

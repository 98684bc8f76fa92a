/*
 * Robolectric tests of the shop screens. They cover the shop list in ShopActivity with its two
 * reservation web pages, a shop's details in ShopSubActivity with the dial, map and reservation
 * prompts, and the path from areas to a shop. Each test resets StubServer and drives the screens
 * through the Phone helpers. Rows are tapped only after the test waits for the list to fill, and
 * each row is found by its text. Tests that must control when replies arrive route RxJava's io
 * scheduler to a TestScheduler and release the queued work with answer(). tearDown restores the
 * default handler. The confirm helper taps a button, waits for the prompt and accepts it, so the
 * Intent started next can be checked.
 */
package com.belsavia.chutapp

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.belsavia.chutapp.ui.activities.ShopActivity
import com.belsavia.chutapp.ui.activities.ShopSubActivity
import com.google.android.gms.maps.MapView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class ShopTest {
    /**
     * The application serves for string resources, the package manager shadow and the queue of
     * started activities.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each test instance gets its own scheduler. It holds work only after a test installs it with
     * setIoSchedulerHandler, and nothing queued on it runs until triggerActions.
     */
    private val io = TestScheduler()

    @Before
    fun setUp() = StubServer.reset()

    @After
    fun tearDown() = RxJavaPlugins.setIoSchedulerHandler(null)

    /** The server answers the requests made so far (held on io from setIoSchedulerHandler { io }). */
    private fun answer() {
        // Queued io work runs first so the requests get their replies. Only then is the main
        // looper idled, so the results posted to the main thread reach the views; in the other
        // order the posted results would still be pending.
        io.triggerActions()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns null while the list view is not yet in the layout, so conditions such as ?.size == 3
     * stay false instead of throwing. Every row is expected to hold the given text view.
     */
    private fun texts(a: Activity, list: Int, text: Int) =
        a.findViewById<LinearLayout>(list)?.children?.map { it.findViewById<TextView>(text).text.toString() }?.toList()

    /**
     * first throws when no row carries the name, which is why callers wait for the list to fill
     * before calling this.
     */
    private fun row(a: Activity, list: Int, text: Int, name: String): View =
        a.findViewById<LinearLayout>(list).children.first { it.findViewById<TextView>(text).text == name }

    /**
     * Null when the view is absent, so waitUntil conditions built on it simply stay false.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id)?.text?.toString()

    /** The web page the in-app browser of the given frame loads. */
    private fun webPage(a: Activity, frame: Int): String? =
        a.findViewById<View>(frame)?.findViewById<WebView>(R.id.wvSimple)?.let { shadowOf(it).lastLoadedUrl }

    /** An app on the phone that takes ACTION_VIEW / ACTION_DIAL for a scheme. */
    private fun install(action: String, scheme: String) {
        // The package and class names are built from the scheme; for example "tel" gives app.tel
        // and app.tel.Main. They only have to differ from scheme to scheme.
        val component = ComponentName("app.$scheme", "app.$scheme.Main")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(component)
            // The filter pairs the action with CATEGORY_DEFAULT and the scheme. A query for
            // activities that handle, say, ACTION_DIAL with a tel: URI then finds this component.
            addIntentFilterForActivity(component, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme(scheme)
            })
        }
    }

    /** Answers the prompt on the screen with its positive button; returns the prompt's text. */
    private fun confirm(a: Activity, tap: Int): String? {
        a.findViewById<View>(tap).performClick()
        // The prompt's Yes button exists only once the prompt is on screen, so the test waits for
        // it before reading anything.
        assertTrue(Phone.waitUntil { a.findViewById<View>(R.id.tvPromptFragYes) != null })
        // The body is read before Yes is tapped, so the text is taken while the prompt is still
        // shown.
        val body = text(a, R.id.tvPrompFragBody)
        a.findViewById<View>(R.id.tvPromptFragYes).performClick()
        return body
    }

    /** The shop list of ShopActivity; a tap on a shop opens its page in ShopSubActivity. */
    private fun openShop(name: String): ShopSubActivity {
        val shops = Phone.launch(ShopActivity::class.java).get()
        // The row tap below needs the list filled, so the test first waits for all three shops.
        assertTrue(Phone.waitUntil { texts(shops, R.id.shopListLinearLayout, R.id.shopName)?.size == 3 })
        row(shops, R.id.shopListLinearLayout, R.id.shopName, name).performClick()
        // The Intent the shop row started is turned into a running activity, since the detail
        // checks need its views.
        val sub = Phone.start(Phone.nextStarted()!!) as ShopSubActivity
        // The shop name header is the sign that the detail page for the tapped shop has loaded.
        assertTrue(Phone.waitUntil { text(sub, R.id.tvShopDetailsShopName) == name })
        return sub
    }

    @Test
    fun shopListWithReservationCards() {
        val shops = Phone.launch(ShopActivity::class.java).get()
        assertTrue(Phone.waitUntil { texts(shops, R.id.shopListLinearLayout, R.id.shopName)?.size == 3 })
        // the unpublished shop (2104) is left out
        assertEquals(listOf("ストア渋谷", "ストア横浜", "ストア梅田"), texts(shops, R.id.shopListLinearLayout, R.id.shopName))

        // Each reservation card opens its page in the browser inside frameShopAct. Back then
        // returns to the list.
        shops.findViewById<View>(R.id.storeReservationCardView).performClick()
        assertTrue(Phone.waitUntil { webPage(shops, R.id.frameShopAct) == app.getString(R.string.url_shop_reservation_list) })
        shops.onBackPressed()
        // After Back the card views are laid out again, so the test waits for the online card
        // before tapping it.
        assertTrue(Phone.waitUntil { shops.findViewById<View>(R.id.onlineReservationCardView) != null })
        shops.findViewById<View>(R.id.onlineReservationCardView).performClick()
        assertTrue(Phone.waitUntil { webPage(shops, R.id.frameShopAct) == app.getString(R.string.url_online_reservation_list) })
        shops.onBackPressed()

        // The list is shown anew after Back, so the rows are awaited again before one is tapped.
        assertTrue(Phone.waitUntil { texts(shops, R.id.shopListLinearLayout, R.id.shopName)?.size == 3 })
        row(shops, R.id.shopListLinearLayout, R.id.shopName, "ストア梅田").performClick()
        val intent = Phone.nextStarted()!!
        assertEquals(ShopSubActivity::class.java.name, intent.component?.className)
        // The extra carries the shop's number; "2103" belongs to ストア梅田 in the stub data.
        assertEquals("2103", intent.getStringExtra(ShopSubActivity.EXTRA_ENUM))
    }

    @Test
    fun shopListFailureHidesTheSpinner() {
        // A reply with status ERROR, success false and no data. The only outcome checked is that
        // the progress layout ends up GONE.
        StubServer.shopsReply = mapOf("status" to "ERROR", "success" to false)
        val shops = Phone.launch(ShopActivity::class.java).get()
        assertTrue(Phone.waitUntil { shops.findViewById<View>(R.id.progressLayout).visibility == View.GONE })
    }

    @Test
    fun reservationPageOpenedBeforeTheShopListArrives() {
        // From here on, server replies wait on io until answer() runs them.
        RxJavaPlugins.setIoSchedulerHandler { io }
        val shops = Phone.launch(ShopActivity::class.java).get()
        answer() // the maintenance check and the shops; the follow list is asked next
        // The first list view is kept to show that the list arriving behind the reservation page
        // is drawn into the list shown after Back, not into this one.
        val firstList = shops.findViewById<LinearLayout>(R.id.shopListLinearLayout)
        shops.findViewById<View>(R.id.storeReservationCardView).performClick()
        answer() // the list arrives while the reservation page is shown
        shops.onBackPressed()
        // After Back the main looper is idled so the screen change finishes before the rows are
        // counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, texts(shops, R.id.shopListLinearLayout, R.id.shopName)?.size)
        assertEquals(0, firstList.childCount)
    }

    @Test
    fun maintenanceCheckAnsweringAfterTheShopScreenStopsOrCloses() {
        RxJavaPlugins.setIoSchedulerHandler { io }
        // the user switches to another app before the check answers, and comes back
        val shops = Phone.launch(ShopActivity::class.java).pause().stop()
        // The maintenance check is answered while the screen is stopped. After restart and resume,
        // the reservation card shows the screen was still built.
        answer()
        shops.restart().resume()
        assertNotNull(shops.get().findViewById<View>(R.id.storeReservationCardView))
        // a shop screen closed before the check answers "maintenance" opens nothing
        StubServer.resultCode = 3
        // This screen is destroyed while the check is still queued on io. The null at the end
        // shows no screen was started for the late reply.
        Phone.launch(ShopActivity::class.java).pause().stop().destroy()
        answer()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun shopDetailShowsTheShopAndCalls() {
        // A dialer for tel: is installed so ACTION_DIAL has a handler.
        install(Intent.ACTION_DIAL, "tel")
        val sub = openShop("ストア渋谷")
        assertNotNull(sub.findViewById<MapView>(R.id.mapViewShopDetails))
        assertEquals("〒150-0000", text(sub, R.id.tvShopDetailZipCode))
        assertEquals("東京都渋谷区サンプル1-1サンプルビル 2F", text(sub, R.id.tvShopDetailAddress))
        assertEquals("03-0000-0101", text(sub, R.id.tvShopDetailTelephone))
        assertEquals("11:00-20:00", text(sub, R.id.tvShopDetailOpenHours1))
        // The left picture is loaded after the page is drawn, so the test waits until its drawable
        // is set.
        assertTrue(Phone.waitUntil { sub.findViewById<ImageView>(R.id.ivShopDetailsLeft).drawable != null })

        // The prompt shows the number with hyphens. The dial URI drops them: 03-0000-0101 becomes
        // tel:0300000101.
        assertEquals("03-0000-0101", confirm(sub, R.id.ivShopDetailTelephone))
        val dial = Phone.nextStarted()!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:0300000101", dial.dataString)
    }

    @Test
    fun mapAppThenReservation() {
        // Only a geo: handler is installed, and the prompt then offers the map app.
        install(Intent.ACTION_VIEW, "geo")
        val sub = openShop("ストア横浜")
        assertEquals(app.getString(R.string.shop_will_you_open_map_app), confirm(sub, R.id.ivShopDetailMap))
        val map = Phone.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, map.action)
        // Only the geo:lat,lng prefix is pinned; the query after q= is not. The data string is the
        // failure message.
        assertTrue(map.dataString!!, map.dataString!!.startsWith("geo:35.4658,139.6223?q="))

        assertEquals(app.getString(R.string.shop_will_you_make_reservation), confirm(sub, R.id.ivShopDetailReservation))
        // The reservation page opens inside frameShopSubAct, and its URL ends with the shop number
        // 2102 of ストア横浜.
        assertTrue(Phone.waitUntil { webPage(sub, R.id.frameShopSubAct) == "https://example.com/reserve/2102" })
    }

    @Test
    fun browserMapWithoutMapApp() {
        // With an https handler and no geo handler, the prompt offers the map in a browser
        // instead.
        install(Intent.ACTION_VIEW, "https")
        val sub = openShop("ストア梅田")
        assertEquals(app.getString(R.string.shop_will_you_open_map_browser), confirm(sub, R.id.ivShopDetailMap))
        // A Google Maps URL made from the shop's coordinates with zoom 18.0z.
        assertEquals("https://www.google.com/maps/@34.7025,135.4959,18.0z", Phone.nextStarted()!!.dataString)
    }

    private fun openAreas(): ShopSubActivity {
        val shops = Phone.launch(ShopActivity::class.java).get()
        // The area card is present only after the shop screen has loaded, so the test waits before
        // tapping it.
        assertTrue(Phone.waitUntil { shops.findViewById<View>(R.id.shopAreaCardView) != null })
        shops.findViewById<View>(R.id.shopAreaCardView).performClick()
        val sub = Phone.start(Phone.nextStarted()!!) as ShopSubActivity
        // The area list fills asynchronously; both areas are awaited before any row is tapped.
        assertTrue(Phone.waitUntil { texts(sub, R.id.linearLayoutShopSubFragment, R.id.tvAdapterShopSubItemLeft)?.size == 2 })
        assertEquals(listOf("kanto", "kansai"), texts(sub, R.id.linearLayoutShopSubFragment, R.id.tvAdapterShopSubItemLeft))
        return sub
    }

    /**
     * The same container and text view hold the areas first and, after an area is tapped, that
     * area's shops.
     */
    private fun shopsOfArea(sub: Activity) = texts(sub, R.id.linearLayoutShopSubFragment, R.id.tvAdapterShopSubItemLeft)

    @Test
    fun areaPathToShopDetail() {
        val sub = openAreas()
        row(sub, R.id.linearLayoutShopSubFragment, R.id.tvAdapterShopSubItemLeft, "kanto").performClick()
        assertTrue(Phone.waitUntil { text(sub, R.id.tvShopSubFragHeader) == "kanto" })
        assertEquals(listOf("ストア渋谷", "ストア横浜"), shopsOfArea(sub))

        row(sub, R.id.linearLayoutShopSubFragment, R.id.tvAdapterShopSubItemLeft, "ストア横浜").performClick()
        assertTrue(Phone.waitUntil { text(sub, R.id.tvShopDetailsShopName) == "ストア横浜" })
        assertEquals("045-000-0102", text(sub, R.id.tvShopDetailTelephone))
    }

    @Test
    fun areaTappedWhileItsShopsAreStillLoading() {
        val sub = openAreas()
        // the shops by area are reloading when the area is tapped: the area screen waits for them
        sub.viewModel.listShopsByArea.value = mutableListOf()
        row(sub, R.id.linearLayoutShopSubFragment, R.id.tvAdapterShopSubItemLeft, "kanto").performClick()
        assertTrue(Phone.waitUntil { text(sub, R.id.tvShopSubFragHeader) == "kanto" })
        // Fetching the shops again refills the list, and the area screen waiting on it then shows
        // the two kanto shops.
        sub.viewModel.getAllShops()
        assertTrue(Phone.waitUntil { shopsOfArea(sub)?.isNotEmpty() == true })
        assertEquals(listOf("ストア渋谷", "ストア横浜"), shopsOfArea(sub))
    }

    @Test
    fun shopsFetchedAgainWithoutData() {
        val sub = openAreas()
        row(sub, R.id.linearLayoutShopSubFragment, R.id.tvAdapterShopSubItemLeft, "kanto").performClick()
        assertTrue(Phone.waitUntil { shopsOfArea(sub) == listOf("ストア渋谷", "ストア横浜") })
        // the shops are fetched again and the reply has no data: the shops shown still open
        StubServer.shopsReply = mapOf("status" to "OK", "success" to true)
        sub.viewModel.getAllShops()
        // The tap comes after Phone.run(1), so it checks the screen after the empty reply rather
        // than before it.
        Phone.run(1)
        row(sub, R.id.linearLayoutShopSubFragment, R.id.tvAdapterShopSubItemLeft, "ストア横浜").performClick()
        assertTrue(Phone.waitUntil { text(sub, R.id.tvShopDetailsShopName) == "ストア横浜" })
    }
}

/*
 * Robolectric tests drive the items activity and the topics screen's in-app browser against a
 * local stub server. They check the items web view's setup and back arrow, that its page shows
 * only for an allowed result code, the error overlay, the cache client's hits and misses, and how
 * links are handed to other apps. Before each test the stub server is reset and first-run and
 * notice prefs are marked done, so the activity opens straight to its content. Every controller
 * launched here is recorded and torn down afterwards, along with any IO scheduler override. Web
 * view clients are reached through their Robolectric shadow and given hand-built requests.
 */
package com.belsavia.chutapp

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.misc.webview.CacheWebViewClient
import com.belsavia.chutapp.misc.webview.GlideWebViewClient
import com.belsavia.chutapp.ui.activities.ItemsActivity
import com.belsavia.chutapp.ui.activities.TopicsActivity
import com.belsavia.chutapp.ui.fragments.SimpleWebViewFragment
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import kotlin.concurrent.thread

/** The items web site, its web view cache, and the in-app browser's links. */
@RunWith(RobolectricTestRunner::class)
class ItemsBrowserTest {

    /**
     * A getter, so each use reads the application of the running test instead of keeping one from
     * construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Controllers of activities launched by a test, kept so tearDown can pause, stop and destroy
     * them.
     */
    private val launched = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        // Clears values such as resultCode that an earlier test may have changed on the shared
        // stub server.
        StubServer.reset()
        // commit() writes synchronously, so the prefs are in place before the activity reads them
        // on launch.
        chutSharedPrefs(app).edit().putBoolean("firstLogin", false).putBoolean("notice_seen", true).commit()
    }

    @After
    fun tearDown() {
        // Drops the TestScheduler that itemsPageStaysHiddenUnlessTheResultCodeIsZero installs, so
        // later tests get the normal IO scheduler.
        RxJavaPlugins.setIoSchedulerHandler(null)
        // runCatching keeps one controller that fails to close from leaving the rest open.
        launched.forEach { runCatching { it.pause().stop().destroy() } }
    }

    /**
     * Launches a fresh ItemsActivity through Phone, records its controller for tearDown and
     * returns the activity.
     */
    private fun items() = Phone.launch(ItemsActivity::class.java).also { launched += it }.get()

    /**
     * A minimal GET request with no headers and a user gesture; mainFrame lets a test tell the
     * page itself from a sub-resource such as an image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /**
     * The client the activity installed, read through the Robolectric shadow.
     */
    private fun WebView.client(): WebViewClient = shadowOf(this).webViewClient

    @Test
    fun itemsSiteLoadsThroughTheCacheClientAndTheArrowGoesBackInIt() {
        val items = items()
        val web = items.findViewById<WebView>(R.id.itemWebView)
        val start = items.getString(R.string.url_item_activity)
        // The start page is loaded from the url_item_activity string resource.
        assertEquals(start, shadowOf(web).lastLoadedUrl)
        assertTrue(web.client() is CacheWebViewClient)
        assertTrue(web.settings.userAgentString.endsWith(items.getString(R.string.anchor_suffix)))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        assertTrue(Phone.waitUntil { web.visibility == View.VISIBLE })

        val arrow = items.findViewById<View>(R.id.ivToolbarBackArrow)
        val page = "https://example.com/items/BR-1001"
        // Two history entries make back navigation possible; the client callbacks are then called
        // by hand with the page now showing.
        shadowOf(web).pushEntryToHistory(start)
        shadowOf(web).pushEntryToHistory(page) // the user follows a link
        web.client().onPageStarted(web, page, null)
        assertTrue(arrow.isShown)
        arrow.performClick()
        // The arrow's click goes back in the web view's history, from the followed page to the
        // start URL.
        assertEquals(start, web.url)
        web.client().onPageStarted(web, start, null)
        assertFalse(arrow.isShown)
    }

    @Test
    fun itemsPageStaysHiddenUnlessTheResultCodeIsZero() {
        // A TestScheduler as the IO scheduler holds the server call until triggerActions, so the
        // test can look at the page before and after the answer.
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        // Code 1 runs first and must leave the page hidden; code 0 must show it. Each case
        // launches its own activity.
        for ((code, shown) in listOf(1 to false, 0 to true)) {
            StubServer.resultCode = code
            val web = items().findViewById<WebView>(R.id.itemWebView)
            assertFalse(web.isShown) // before the server has answered
            io.triggerActions()
            // Idling the main looper delivers the result that the IO work posted back to the UI.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("code $code", shown, web.isShown)
        }
    }

    @Test
    fun aPageThatFailsToLoadShowsTheErrorOverlayWhoseOkGoesBack() {
        val items = items()
        val web = items.findViewById<WebView>(R.id.itemWebView)
        val overlay = items.findViewById<View>(R.id.constraintItemNetworkError)
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed sub-resource (mainFrame false) must not bring up the overlay; only a main-frame
        // failure does.
        web.client().onReceivedError(web, request("https://example.com/items/logo.png", mainFrame = false), error)
        assertFalse(overlay.isShown)
        web.client().onReceivedError(web, request(items.getString(R.string.url_item_activity)), error)
        assertTrue(overlay.isShown)
        items.findViewById<View>(R.id.tvItemsErrorOK).performClick()
        // OK on the overlay finishes the activity.
        assertTrue(items.isFinishing)
    }

    @Test
    fun cacheServesAFetchedFileFromTheCacheDirAndLeavesOtherTypesToTheWebView() {
        val web = items().findViewById<WebView>(R.id.itemWebView)
        // Bytes of the response the client returns for the URL, or null when it leaves the request
        // to the web view.
        fun fetch(url: String) = web.client().shouldInterceptRequest(web, request(url))?.data?.use { it.readBytes() }
        // nanoTime makes the file name unique, so nothing cached by an earlier run turns the first
        // fetch into a hit.
        val picture = "http://127.0.0.1:18431/img/cache-${System.nanoTime()}.png"

        // Sequence: server down and nothing cached gives null; server up fills the cache; server
        // down again still returns the same bytes from disk.
        StubServer.stop()
        try {
            assertNull(fetch(picture)) // a miss needs the server
            StubServer.start()
            val fetched = fetch(picture)
            assertNotNull(fetched)
            StubServer.stop()
            assertArrayEquals(fetched, fetch(picture)) // a hit does not reach it
        } finally {
            // Restarts the server even when an assertion fails, so later tests can reach it.
            StubServer.start()
        }
        // What the cache config leaves out goes to the web view.
        assertNull(fetch("http://127.0.0.1:18431/awc/news"))
    }

    @Test
    fun glideClientLeavesAPictureItCannotLoadToTheWebView() {
        val web = items().findViewById<WebView>(R.id.itemWebView)
        // Written by the background thread; join() makes the write visible here before the
        // assertion.
        var response: WebResourceResponse? = null
        // WebView asks off the main thread; the server has no such picture.
        thread { response = GlideWebViewClient().shouldInterceptRequest(web, "http://127.0.0.1:18431/img/photo.jpg") }.join()
        assertNull(response)
    }

    @Test
    fun inAppBrowserHandsPhoneMailAndAppLinksToTheirApps() {
        val topics = Phone.launch(TopicsActivity::class.java).also { launched += it }.get()
        val list = topics.findViewById<RecyclerView>(R.id.rvInfoSpecial)
        // Waits for the recycler to bind its first row before tapping that row's image.
        assertTrue(Phone.waitUntil { list.findViewHolderForAdapterPosition(0) != null })
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.ivAdapterSpecial).performClick()
        var web: WebView? = null
        // The browser fragment is added asynchronously, so the lookup repeats until its web view
        // exists.
        assertTrue(Phone.waitUntil {
            web = (topics.supportFragmentManager.findFragmentById(R.id.frameTopicsForFragments) as? SimpleWebViewFragment)
                ?.view?.findViewById(R.id.wvSimple)
            web != null
        })
        val wv = web!!
        assertEquals("https://example.com/special/autumn", shadowOf(wv).lastLoadedUrl)
        // Checks that the client consumed the URL (returned true) and returns the intent it
        // started, or null.
        fun open(url: String): Intent? {
            assertTrue(url, wv.client().shouldOverrideUrlLoading(wv, request(url)))
            return shadowOf(app).nextStartedActivity
        }

        // An ordinary https link stays in the web view, so the client returns false.
        assertFalse(wv.client().shouldOverrideUrlLoading(wv, request("https://example.com/page")))
        // tel: opens the dialer with the number as data; no call is placed.
        open("tel:0312345678")!!.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:0312345678", it.dataString) }
        for (url in listOf("mailto:info@example.com", "sms:0312345678", "mms:0312345678")) {
            open(url)!!.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(url, it.dataString) }
        }
        // Installed: the app opens. Not installed: its store page.
        val twitter = ComponentName("com.twitter.android", "com.twitter.android.StartActivity")
        // Registering the package with a MAIN/LAUNCHER activity gives the package manager a launch
        // target, so the custom scheme opens that component.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = twitter.packageName })
        shadowOf(app.packageManager).addActivityIfNotPresent(twitter)
        shadowOf(app.packageManager).addIntentFilterForActivity(twitter,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertEquals(twitter, open("twitter://user?screen_name=example")!!.component)
        open("intent://instagram.com/_u/example")!!.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://play.google.com/store/apps/details?id=com.instagram.android", it.dataString)
        }
    }
}

/*
 * Shows a single URL in a WebView, borrowing the host activity's back arrow, hamburger and toolbar
 * while it is on screen. newInstance stores the URL and a keep-state flag in the arguments, and
 * onCreate reads them back. onCreate also records whether the back arrow was already visible,
 * which onDestroy uses to decide whether to hide it again. onViewCreated configures the WebView
 * and its client, and onResume performs the actual load. Link taps pass through handleUrlRequest,
 * which hands dial, messaging, mail and some social-app links to other apps, and returns false for
 * http(s) and unmatched schemes.
 */
package com.belsavia.chutapp.ui.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.belsavia.chutapp.R
import com.belsavia.chutapp.misc.checkAppInstalledOrNot
import com.belsavia.chutapp.misc.getBackArrow
import com.belsavia.chutapp.misc.getHamburger
import com.belsavia.chutapp.misc.getToolbar
import com.belsavia.chutapp.misc.openApp
import com.belsavia.chutapp.misc.openPlayStore
import com.belsavia.chutapp.misc.startsWithPrefix
import com.belsavia.chutapp.misc.webViewCanGoBackKeyListener
import com.belsavia.chutapp.misc.webview.CacheWebViewClient
import com.belsavia.chutapp.misc.webview.config.ThirdPartyApp
import com.belsavia.chutapp.ui.activities.WelcomeActivity
import kotlin.jvm.JvmStatic

private const val BUNDLE_URL = "BUNDLE_URL"
private const val BUNDLE_KEEP_STATE = "BUNDLE_KEEP_STATE"

class SimpleWebViewFragment : Fragment() {
    private var url: String? = null
    /**
     * False when there are no arguments or the flag is absent; lazy so it is read only after
     * arguments have been attached.
     */
    private val keepState by lazy { arguments?.getBoolean(BUNDLE_KEEP_STATE) == true }
    /**
     * Starts true so the first onResume loads the page; onResume then sets it to the negation of
     * keepState.
     */
    private var shouldLoadUrl = true
    var backArrow: ImageView? = null
    var hamburger: ImageView? = null
    var isBackArrowPersistent: Boolean = false
    var toolbar: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        url = arguments?.getString(BUNDLE_URL)

        backArrow = activity!!.getBackArrow()
        // Captured before onViewCreated forces the arrow visible, so it reflects the activity's
        // own state rather than this fragment's.
        isBackArrowPersistent = backArrow != null && backArrow?.visibility == View.VISIBLE

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_simple_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        val pbLoader = requireView().findViewById<ProgressBar>(R.id.pbSimpleWebView)
        // Stays visible until the client's onPageFinished hides it.
        pbLoader.visibility = View.VISIBLE

        val tvClickOK = requireView().findViewById<TextView>(R.id.tvSimpleWvOK)
        tvClickOK.setOnClickListener {

            // The OK label closes this screen by delegating to the activity's back handling.
            activity!!.onBackPressed()
        }

        backArrow?.visibility = View.VISIBLE
        hamburger = activity!!.getHamburger()


        if (hamburger?.visibility == View.VISIBLE) {

        }

        toolbar = activity!!.getToolbar()

        // Only on WelcomeActivity is the toolbar shown and the hamburger hidden; onDestroy hides
        // the toolbar again for the same activity type.
        if (activity!! is WelcomeActivity) {
            toolbar?.visibility = View.VISIBLE
            hamburger?.visibility = View.INVISIBLE
        }

        val wvSimple = requireView().findViewById<WebView>(R.id.wvSimple)

        wvSimple.settings.javaScriptEnabled = true
        wvSimple.settings.blockNetworkImage = false
        wvSimple.settings.loadsImagesAutomatically = true
        wvSimple.settings.domStorageEnabled = true
        wvSimple.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        wvSimple.settings.loadWithOverviewMode = true
        wvSimple.settings.useWideViewPort = true

        wvSimple.webViewCanGoBackKeyListener()

        wvSimple.webViewClient = object : CacheWebViewClient() {
            // A true result from handleUrlRequest means the link was dispatched to another app,
            // and the WebView will not load it. A false result lets CacheWebViewClient decide. A
            // null request becomes the string "null", which matches no prefix, so it falls
            // through.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // consume the request or transfer the handling of url to the super
                return handleUrlRequest(request?.url.toString()) || super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // The page can finish after the fragment's view is gone, and requireView would
                // then throw, so the nullable view is checked first.
                if (this@SimpleWebViewFragment.view?.findViewById<ProgressBar>(R.id.pbSimpleWebView) != null) {
                    val pbLoader = requireView().findViewById<ProgressBar>(R.id.pbSimpleWebView)
                    pbLoader.visibility = View.GONE
                }

            }

        }

        // set user agent to include anchor suffix at the end of default value
        val userAgent = wvSimple.settings.userAgentString
        // The suffix is appended to whatever string this freshly inflated WebView currently
        // reports, so each new view gets it once.
        wvSimple.settings.userAgentString = userAgent + getString(R.string.anchor_suffix)

    }

    private fun handleUrlRequest(url: String): Boolean {


        if (url.startsWith("tel:")) {
            val tel = Intent(Intent.ACTION_DIAL)
            tel.data = Uri.parse(url)
            startActivity(tel)
        } else if (url.startsWith("http")) {

            return false
        } else if (url.startsWith("market://details?id=com.facebook.katana")) {
            // facebook link
            startThirdPartyApp(ThirdPartyApp.FACEBOOK)

        } else if (url.startsWith("intent://instagram.com/")) {
            // instagram link
            startThirdPartyApp(ThirdPartyApp.INSTAGRAM)



        } else if (url.startsWith("market://details?id=jp.naver.line.android")) {
            // line link
            context?.openPlayStore(ThirdPartyApp.LINE.googleStoreLink)
        } else if (url.startsWith("twitter://")) {
            // twitter link
            startThirdPartyApp(ThirdPartyApp.TWITTER)
        } else if (url.startsWith("intent://access.line.me")) {
            startThirdPartyApp(ThirdPartyApp.LINE)
        } else if (url.startsWithPrefix("smsto:", "mailto:", "mmsto:", "sms:", "mms:")) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } else {
            return false
        }


        return true
    }

    /**
     * Opens the app by package name when it is installed, otherwise its store listing. Does
     * nothing when the fragment has no context.
     */
    private fun startThirdPartyApp(thirdParty: ThirdPartyApp) {
        context?.let { context ->
            if (context.checkAppInstalledOrNot(thirdParty.packageName)) {
                context.openApp(thirdParty.packageName)
            } else
                context.openPlayStore(thirdParty.googleStoreLink)
        }
    }

    override fun onResume() {
        super.onResume()
        // The error layout is hidden again on every resume.
        val constraintError = requireView().findViewById<ConstraintLayout>(R.id.constraintSimpleWebError)
        constraintError.visibility = View.GONE

        // With keepState true (the default), the page loads on the first resume only and is kept
        // across later resumes. With keepState false, shouldLoadUrl stays true and every resume
        // reloads the URL.
        if (url != null && shouldLoadUrl) {
            val wvSimple = requireView().findViewById<WebView>(R.id.wvSimple)
            wvSimple.loadUrl(url.toString())
            this.shouldLoadUrl = !keepState
        }


    }

    override fun onDestroy() {
        super.onDestroy()

        if (activity!! is WelcomeActivity) {
            toolbar?.visibility = View.GONE
        }

        // Hides the arrow only if it was not already visible when this fragment was created.
        if (!isBackArrowPersistent) backArrow?.visibility = View.GONE
    }

    companion object {

        const val TAG = "simpleWebview"

        @JvmStatic
        fun newInstance(url: String, keepState: Boolean = true): SimpleWebViewFragment {
            return SimpleWebViewFragment().apply {
                arguments = bundleOf(BUNDLE_URL to url, BUNDLE_KEEP_STATE to keepState)
            }
        }


    }
}

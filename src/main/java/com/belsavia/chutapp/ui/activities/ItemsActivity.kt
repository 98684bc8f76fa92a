package com.belsavia.chutapp.ui.activities

import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.core.view.isVisible
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.TfSimpleResult
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.eventbus.PromptErrorCode
import com.belsavia.chutapp.misc.ActivityLifecycleListener
import com.belsavia.chutapp.misc.NavibarClickListener
import com.belsavia.chutapp.misc.burgerFlipper
import com.belsavia.chutapp.misc.decrypt
import com.belsavia.chutapp.misc.getBackArrow
import com.belsavia.chutapp.misc.goToForcedUpdate
import com.belsavia.chutapp.misc.goToMaintenance
import com.belsavia.chutapp.misc.webViewCanGoBackKeyListener
import com.belsavia.chutapp.misc.webview.CacheWebViewClient
import com.belsavia.chutapp.network.NetworkCallsTf
import com.belsavia.chutapp.ui.fragments.PromptFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Length of the scroll-to-top animation, in milliseconds.
 */
private const val SCROLL_DURATION = 500L

class ItemsActivity : AppCompatActivity() {

    private var dialogMessage: PromptFragment? = null
    /**
     * True while the page is the items start URL, or when there is no back arrow. The navibar item
     * then scrolls to the top instead of reloading.
     */
    private var isShouldScrollToTop = false
    /**
     * Set by a WANT_TO_LOGOUT event. Nothing here resets it, so it stays true for the life of this
     * activity instance.
     */
    private var isWantToLogout = false
    private var maintenanceCheck: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_items)
        lifecycle.addObserver(ActivityLifecycleListener("ITEM"))
        // The check runs in the background, so the page starts loading below before the server has
        // answered.
        maintenanceCheck = checkMaintenanceOrUpdate()
        loadWebView()
    }

    override fun onStart() {
        super.onStart()
        // Guarded because registering the same subscriber twice makes EventBus throw.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        val constrainError: ConstraintLayout =
            findViewById(R.id.constraintItemNetworkError)
        // Any network error layout left over from before is hidden each time the screen returns.
        constrainError.visibility = View.GONE
        // Set on each resume: a tab drops its listener once it has started its screen.
        findViewById<ConstraintLayout>(R.id.includeNavibarItemsAct).children.forEach {
            it.setOnClickListener(NavibarClickListener(this, R.id.navTop))
        }
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        maintenanceCheck?.dispose()
    }

    /**
     * Both this handler and checkPromptDialog receive every PromptEnums event. Dialogs are only
     * shown once a WANT_TO_LOGOUT has been seen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkLogout(promptEnums: PromptEnums) {
        if (promptEnums == PromptEnums.WANT_TO_LOGOUT)
            isWantToLogout = true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkPromptDialog(enum: PromptEnums) {
        if (isWantToLogout) {
            when (enum) {
                // Dropping the reference lets showDialogMessage look the fragment up again next
                // time.
                PromptEnums.DIALOG_OK -> dialogMessage = null

                PromptEnums.ACCESS_TOKEN_EXPIRED -> {
                    val errorMessage: String = getString(R.string.msg_error_access_token_expired)
                    showDialogMessage(errorMessage)
                }

                PromptEnums.SERVER_NOT_RESPONSE -> {
                    val errorMessage: String = getString(R.string.msg_error_no_result_code)
                    showDialogMessage(errorMessage)
                }

                PromptEnums.LOGOUT_FAILED -> {
                    val errorMessage: String = getString(R.string.msg_error_logout)
                    showDialogMessage(errorMessage)
                }
                else -> {}
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkPromptCodeEnums(prompt: PromptErrorCode) {
        if (isWantToLogout) {
            prompt.code?.let {
                // Every code falls through to the else branch, with the raw code inserted into the
                // message.
                when (it.toInt()) {
                    else -> {
                        val errorMessage =
                            getString(R.string.msg_error_access_token_invalid).format(prompt.code)
                        showDialogMessage(errorMessage)
                    }
                }
            }
        }
    }

    private fun settingWebView() {
        val myWebView = findViewById<WebView>(R.id.itemWebView)
        val webSettings = myWebView.settings
        webSettings.apply {
            javaScriptEnabled = true
            blockNetworkImage = false
            loadsImagesAutomatically = true
            domStorageEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            loadWithOverviewMode = true
            useWideViewPort = true
        }

    }

    /**
     * The request runs on the io scheduler and the result is handled on the main thread. The body
     * is decrypted before gson parses it as TfSimpleResult.
     */
    private fun checkMaintenanceOrUpdate() =
        NetworkCallsTf.checkMaintenanceOrUpdate()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val result = NetworkCallsTf.gson.fromJson(
                        decrypt(it),
                        TfSimpleResult::class.java)

                    // The page is shown only for resultCode 0. Codes 1, 2, 3, other values and a
                    // null code all keep it hidden.
                    findViewById<WebView>(R.id.itemWebView).visibility = if (result.resultCode != null && result.resultCode == 0)
                        View.VISIBLE
                    else
                        View.GONE

                    when (result.resultCode) {
                        1 -> {
                        }
                        2 -> {
                            goToForcedUpdate(this)
                        }
                        3 -> {
                            goToMaintenance(this)
                        }
                        else -> {
                        }
                    }
                },
                {
                    // On a failed request the page is shown anyway, so a network error does not
                    // leave the screen blank.
                    findViewById<WebView>(R.id.itemWebView).visibility = View.VISIBLE
                    it.printStackTrace()
                }
            )

    private fun loadWebView() {
        settingWebView()
        setEvents()
    }

    private fun setEvents() {

        findViewById<TextView>(R.id.tvItemsErrorOK).setOnClickListener {
            onBackPressed()
        }
        val backImage = findViewById<ImageView>(R.id.ivToolbarHamburger)
        backImage.burgerFlipper(this, R.id.frameItemsSettings)

        findViewById<ConstraintLayout>(R.id.includeToolbarItemsAct).findViewById<ImageView>(R.id.ivToolbar)
            .setImageDrawable(getDrawable(R.drawable.toolbar_background_item))

        findViewById<View>(R.id.includeNavibarItemsAct).findViewById<ImageView>(R.id.naviBarItem)
            .setImageDrawable(getDrawable(R.drawable.navi_item_dark))

        val backArrow = getBackArrow()

        val myWebView = findViewById<WebView>(R.id.itemWebView)
        myWebView.webViewClient = object : CacheWebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The URL match ignores case. With no back arrow, the screen always stays in
                // scroll-to-top mode.
                isShouldScrollToTop = (url?.equals(
                    getString(R.string.url_item_activity), true
                ) ?: false) || backArrow == null
                // The back arrow is hidden on the start page and shown on any other page.
                backArrow?.isVisible = !isShouldScrollToTop
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // The page itself failing, not one of its files, shows the error overlay.
                if (request?.isForMainFrame == true)
                    findViewById<ConstraintLayout>(R.id.constraintItemNetworkError).visibility = View.VISIBLE
            }
        }
        myWebView.webViewCanGoBackKeyListener()
        // Append the anchor suffix to the user agent
        myWebView.settings.userAgentString =
            myWebView.settings.userAgentString + getString(R.string.anchor_suffix)

        myWebView.loadUrl(getString(R.string.url_item_activity))

        // If naviBarItem were one of the navibar's children, onResume's NavibarClickListener would
        // replace this listener.
        findViewById<View>(R.id.includeNavibarItemsAct).findViewById<ImageView>(R.id.naviBarItem)
            .setOnClickListener {
                // On the start page a tap scrolls to the top. On any other page the start URL is
                // reloaded, but only while the page is visible.
                if (isShouldScrollToTop) {
                    val myWeb = findViewById<WebView>(R.id.itemWebView)
                    myWeb.scrollWebViewToTop()
                } else if (findViewById<WebView>(R.id.itemWebView) != null &&
                    findViewById<WebView>(R.id.itemWebView).visibility == View.VISIBLE &&
                    !(findViewById<WebView>(R.id.itemWebView).url?.equals(
                        getString(R.string.url_item_activity),
                        true
                    )
                        ?: false)
                ) {
                    findViewById<WebView>(R.id.itemWebView).loadUrl(
                        getString(R.string.url_item_activity)
                    )
                }
            }

        backArrow?.setOnClickListener {
            // Web history is used only when no fragment is on the back stack. An open
            // PromptFragment is closed by onBackPressed first.
            if (findViewById<WebView>(R.id.itemWebView) != null &&
                findViewById<WebView>(R.id.itemWebView).visibility == View.VISIBLE &&
                findViewById<WebView>(R.id.itemWebView).canGoBack() &&
                supportFragmentManager.backStackEntryCount == 0
            )
                findViewById<WebView>(R.id.itemWebView).goBack()
            else
                onBackPressed()
        }

    }

    private fun WebView.scrollWebViewToTop() {
        // Animates through setScrollY from the current offset down to 0.
        val animator = ObjectAnimator.ofInt(this, "scrollY", scrollY, 0)
        animator.duration = SCROLL_DURATION
        animator.start()
    }

    private fun showDialogMessage(message: String) {
        // Only one prompt is shown at a time, found by its tag. A message that arrives while one
        // is open is dropped.
        dialogMessage =
            supportFragmentManager.findFragmentByTag("PromptFrag") as PromptFragment?
        if (dialogMessage == null) {
            // Added to the back stack so that back closes the prompt.
            supportFragmentManager.beginTransaction()
                .addToBackStack("PromptFrag")
                .add(
                    R.id.constrain_item,
                    PromptFragment.newInstance(
                        false,
                        message,
                        getString(R.string.button_ok),
                        null,
                        PromptEnums.DIALOG_OK,
                        null
                    ),
                    "PromptFrag"
                ).commit()
            // Committing right away makes the tag findable at once, so a second event in the same
            // pass cannot add a duplicate.
            supportFragmentManager.executePendingTransactions()
        }
    }
}

/*
 * Runs the shop screen. On creation it asks the view model for the shop list and starts a
 * maintenance-or-update check. The decrypted answer decides whether the main shop fragment is
 * shown or the forced-update or maintenance screen is opened. While started, it listens on the
 * default EventBus. Progress enums toggle an overlay, and after a logout request, error enums and
 * codes raise a single prompt dialog.
 */
package com.belsavia.chutapp.ui.activities

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.lifecycle.ViewModelProviders
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.TfResultCodes
import com.belsavia.chutapp.data.TfSimpleResult
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.eventbus.PromptEnums.*
import com.belsavia.chutapp.eventbus.PromptErrorCode
import com.belsavia.chutapp.misc.ActivityLifecycleListener
import com.belsavia.chutapp.misc.NavibarClickListener
import com.belsavia.chutapp.misc.burgerFlipper
import com.belsavia.chutapp.misc.decrypt
import com.belsavia.chutapp.misc.goToForcedUpdate
import com.belsavia.chutapp.misc.goToMaintenance
import com.belsavia.chutapp.network.NetworkCallsTf
import com.belsavia.chutapp.ui.fragments.PromptFragment
import com.belsavia.chutapp.ui.fragments.ShopMainFragment
import com.belsavia.chutapp.viewmodel.GenericViewModelFactory
import com.belsavia.chutapp.viewmodel.ViewModelShopSimple
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ShopActivity : AppCompatActivity() {
    private var dialogMessage: PromptFragment? = null
    /**
     * Set by WANT_TO_LOGOUT and never reset here, so once a logout was requested, every later
     * error event shows a prompt for the rest of this activity's life.
     */
    private var isWantToLogout = false
    private var maintenanceCheck: Disposable? = null
    /**
     * Lazy, so the view model is obtained on first use in initViewModel, after onCreate has set up
     * the activity.
     */
    val shopViewModel: ViewModelShopSimple by lazy {
        ViewModelProviders.of(this, GenericViewModelFactory { ViewModelShopSimple() })[ViewModelShopSimple::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop)
        initialize()
        // The subscription is kept so onDestroy can dispose it. Until then its handlers run on the
        // main thread.
        maintenanceCheck = checkMaintenanceOrUpdate()
    }

    override fun onStart() {
        super.onStart()
        // EventBus throws when the same subscriber is registered twice, so registration is checked
        // first. onStop mirrors this before unregistering.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        // Done on every resume, so the toolbar and navibar images and listeners are reapplied
        // whenever the screen returns to the front.
        findViewById<ConstraintLayout>(R.id.includeToolbarShopAct).findViewById<ImageView>(R.id.ivToolbar).setImageDrawable(getDrawable(R.drawable.toolbar_background_reservation))
        findViewById<ConstraintLayout>(R.id.includeNavibarShopAct).also {
            it.findViewById<ImageView>(R.id.naviBarShop).setImageDrawable(getDrawable(R.drawable.navi_reservation_dark))
            // Every direct child of the navibar gets its own listener, each given the shop
            // fragment id.
            for (view in it.children) view.setOnClickListener(NavibarClickListener(it.context, R.id.shopMainFrag))
        }
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        // Disposed before super.onDestroy so a late answer cannot call startFrag or open another
        // screen from a destroyed activity.
        maintenanceCheck?.dispose()
        super.onDestroy()
    }

    // Event Bus--------------------------------------------------------------------------------------------------------------
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkLogout(promptEnums: PromptEnums) {
        // Every PromptEnums is delivered to all three enum subscribers. This one only records the
        // logout request.
        if (promptEnums == WANT_TO_LOGOUT) isWantToLogout = true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkPromptDialog(enums: PromptEnums) {
        // As a statement the when ignores any enum not listed. DIALOG_OK only drops the held
        // dialog reference.
        if (isWantToLogout) when (enums) {
            DIALOG_OK -> dialogMessage = null
            ACCESS_TOKEN_EXPIRED -> showDialogMessage(resources.getString(R.string.msg_error_access_token_expired))
            SERVER_NOT_RESPONSE -> showDialogMessage(resources.getString(R.string.msg_error_no_result_code))
            LOGOUT_FAILED -> showDialogMessage(resources.getString(R.string.msg_error_logout))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkPromptCodeEnums(prompt: PromptErrorCode) {
        // A null code shows nothing. Otherwise the code is formatted into the invalid-token
        // message.
        if (isWantToLogout) prompt.code?.also { showDialogMessage(resources.getString(R.string.msg_error_access_token_invalid).format(it)) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showHideProgress(p: PromptEnums) {
        when (p) {
            // Only these two values change the overlay. The else branch lets all other prompt
            // enums pass through untouched.
            SHOW_SOME_VIEW -> findViewById<FrameLayout>(R.id.progressLayout).visibility = View.VISIBLE
            HIDE_SOME_VIEW -> findViewById<FrameLayout>(R.id.progressLayout).visibility = View.GONE
            else -> {
            }
        }
    }

    // Init-------------------------------------------------------------------------------------------------------------------
    private fun initialize() {
        initMenus()
        initViewModel()
    }

    private fun initMenus() {
        findViewById<ImageView>(R.id.ivToolbarHamburger).burgerFlipper(this, R.id.frameShopOverNavi)
        findViewById<ImageView>(R.id.ivToolbarBackArrow).setOnClickListener { onBackPressed() }
    }

    private fun initViewModel() {
        lifecycle.addObserver(ActivityLifecycleListener("SHOP"))
        shopViewModel.getShopList()
    }

    // Start Fragment----------------------------------------------------------------------------------------------------------
    private fun startFrag() {
        val shopFragmentLazy = lazy { ShopMainFragment.newInstance() }
        // After recreation the fragment manager restores the fragment, so a second one is added
        // only when the container is empty. The lazy value is never built otherwise. The answer may
        // come while the screen is stopped; a screen restored without the fragment checks again.
        if (supportFragmentManager.findFragmentById(R.id.frameShopAct) == null) {
            supportFragmentManager.beginTransaction().replace(R.id.frameShopAct, shopFragmentLazy.value).commitAllowingStateLoss()
        }
    }

    // Tf Portion-------------------------------------------------------------------------------------------------------------
    private fun checkMaintenanceOrUpdate(): Disposable = NetworkCallsTf.checkMaintenanceOrUpdate().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val simpleResult = NetworkCallsTf.gson.fromJson(decrypt(it), TfSimpleResult::class.java)
                // Result codes other than these three leave the fragment container empty.
                when (simpleResult.getResultCode) {
                    TfResultCodes.OK -> startFrag()
                    TfResultCodes.FORCED_UPDATE -> goToForcedUpdate(this)
                    TfResultCodes.MAINTENANCE -> goToMaintenance(this)
                    else -> {
                    }
                }
            }, { startFrag() })

    // Prompt Dialog----------------------------------------------------------------------------------------------------------
    private fun showDialogMessage(message: String) {
        // Looking up the tag first keeps a single dialog. A message that arrives while one is
        // showing is dropped.
        dialogMessage = supportFragmentManager.findFragmentByTag("PromptFrag") as PromptFragment?
        if (dialogMessage == null) {
            supportFragmentManager.beginTransaction().addToBackStack("PromptFrag")
                    .add(R.id.frameShopOverNavi, PromptFragment.newInstance(false, message, resources.getString(R.string.button_ok), null, DIALOG_OK, null), "PromptFrag")
                    .commit()
            // Runs the add at once, so a message arriving right after finds the fragment by its
            // tag and does not add a second dialog.
            supportFragmentManager.executePendingTransactions()
        }
    }
}

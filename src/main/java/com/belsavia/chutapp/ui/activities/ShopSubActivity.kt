/*
 * Shows either a list of sub-items or one shop's details in frameShopSubAct, depending on what the
 * launching intent carries. onCreate sets up the toolbar and lifecycle logging, asks the view
 * model for all shops, then picks the fragment. An EnumSubItemType extra opens ShopSubFragment
 * directly; any other extra waits for the shop list and is matched against shop ids. EventBus is
 * registered between onStart and onStop, and its subscribers hide the progress bar and, after a
 * WANT_TO_LOGOUT event, show error prompts.
 */
package com.belsavia.chutapp.ui.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.ChutShop
import com.belsavia.chutapp.data.TfFollowShopDetail
import com.belsavia.chutapp.enums.EnumSubItemType
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.eventbus.PromptErrorCode
import com.belsavia.chutapp.misc.ActivityLifecycleListener
import com.belsavia.chutapp.misc.burgerFlipper
import com.belsavia.chutapp.misc.NavibarClickListener
import com.belsavia.chutapp.misc.UtilityObj
import com.belsavia.chutapp.ui.fragments.PromptFragment
import com.belsavia.chutapp.ui.fragments.ShopDetailsFragment
import com.belsavia.chutapp.ui.fragments.ShopSubFragment
import com.belsavia.chutapp.viewmodel.GenericViewModelFactory
import com.belsavia.chutapp.viewmodel.ViewModelShop

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ShopSubActivity : AppCompatActivity() {


    /**
     * Created on first access, which is initViewModel during onCreate; ViewModelProviders keeps
     * the same instance across configuration changes.
     */
    val viewModel by lazy {
        ViewModelProviders
            .of(this, GenericViewModelFactory { ViewModelShop() })
            .get(ViewModelShop::class.java)
    }

    override fun onStart() {
        super.onStart()

        with(EventBus.getDefault()) {
            // EventBus throws if an already registered subscriber registers again, so registration
            // is guarded.
            if (!isRegistered(this@ShopSubActivity))
                register(this@ShopSubActivity)
        }
    }

    override fun onPause() {
        super.onPause()
        findViewById<ProgressBar>(R.id.pbShopActivity)?.visibility = View.GONE
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onResume() {
        super.onResume()
        // Listeners are re-attached on every resume; each child of the included bar gets a
        // NavibarClickListener bound to R.id.text_shop.
        with(findViewById<View>(R.id.includeShopSubNavi) as ConstraintLayout) {
            children.forEach {
                it.setOnClickListener(NavibarClickListener(context, R.id.text_shop))
            }
        }
        findViewById<ImageView>(R.id.naviBarShop).setImageDrawable(getDrawable(R.drawable.navi_reservation_dark))
    }

    override fun onStop() {
        super.onStop()
        with(EventBus.getDefault()) {
            if (isRegistered(this@ShopSubActivity))
                unregister(this@ShopSubActivity)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_sub)
        initialize()
    }

    private fun initialize() {
        // initViewModel runs before initFragment, so getAllShops is requested before listAllShops
        // is observed.
        initMenu()
        initLifeCycle()
        initViewModel()
        initFragment()
    }

    private fun initMenu() {

        findViewById<ImageView>(R.id.ivToolbarHamburger).burgerFlipper(this, R.id.frameShopSubOverNavi)

        with(findViewById<ImageView>(R.id.ivToolbarBackArrow)) {
            visibility = View.VISIBLE

            setOnClickListener {
                // The back arrow takes the same path as the system back button.
                onBackPressed()
            }
        }

        with(findViewById<View>(R.id.includeToolbarShopSub)) {
            // The lookup runs on the included toolbar view, so only its ivToolbar is matched.
            findViewById<ImageView>(R.id.ivToolbar).setImageDrawable(getDrawable(R.drawable.toolbar_background_reservation))
        }
    }

    private fun initLifeCycle() {
        lifecycle.addObserver(ActivityLifecycleListener("SHOP_SUB"))
    }

    private fun initViewModel() {
        viewModel.getAllShops()
    }

    private fun initFragment() {

        val mainFragment = supportFragmentManager.findFragmentById(R.id.frameShopSubAct)
        // EXTRA_ENUM carries either an EnumSubItemType or the id of the shop to show
        val enum = intent?.extras?.get(EXTRA_ENUM)
        // A missing EXTRA_ID becomes "", which reaches ShopDetailsFragment as an empty string.
        val id: Any = intent?.extras?.get(EXTRA_ID) ?: ""
        // A missing reservation stays null here, and reservation.toString() below then yields the
        // text "null".
        val reservation: Any? = intent?.extras?.get(EXTRA_RESERVATION)

        // A String extra is the apparel shop id from start and is cached in followShopCache before
        // any fragment is chosen.
        if (enum is String)
            UtilityObj.followShopCache.apparelShopId = enum

        // After recreation the fragment manager restores the old fragment, so a new one is added
        // only when the container is empty.
        if (mainFragment == null) {

            when (enum) {

                is EnumSubItemType ->
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.frameShopSubAct, ShopSubFragment.newInstance(enum))
                        .commit()

                else -> viewModel.listAllShops.observe(this, Observer<List<ChutShop>> { list ->
                    if (list != null) {
                        // Takes the first shop whose id equals the extra, e.g. extra "42" matches
                        // the shop with id "42". With no match nothing is shown. Each new list
                        // emission with a match commits another replace. The !! on latitude and
                        // longitude throws if either is null.
                        list.filter { it.id == enum }.getOrNull(0)?.let {
                            supportFragmentManager
                                .beginTransaction()
                                .replace(R.id.frameShopSubAct, ShopDetailsFragment.newInstance(it.name, Pair(it.latitude!!, it.longitude!!), id.toString(), reservation.toString()))
                                .commit()
                        }
                    }
                })

            }
        }

        // Stays visible until a HIDE_SOME_VIEW event or onPause hides it.
        findViewById<ProgressBar>(R.id.pbShopActivity).visibility = View.VISIBLE

    }

    private fun showDialogMessage(message: String) {
        // A prompt is added only when none with the tag exists, so repeated errors do not stack
        // dialogs.
        dialogMessage = supportFragmentManager.findFragmentByTag("PromptFrag") as PromptFragment?
        if (dialogMessage == null) {
            supportFragmentManager
                .beginTransaction()
                .addToBackStack("PromptFrag")
                .add(R.id.frameShopSubOverNavi, PromptFragment.newInstance(false, message, getString(R.string.button_ok), null, PromptEnums.DIALOG_OK, null), "PromptFrag")
                .commit()
            // Runs the add at once, so the next findFragmentByTag call finds the prompt.
            supportFragmentManager.executePendingTransactions()
        }
    }

    /**
     * Set only by checkLogout and not reset anywhere here; it gates both error-prompt subscribers.
     */
    private var isWantToLogout = false
    private var dialogMessage: PromptFragment? = null

    /**
     * checkLogout, checkPromptDialog and hideProgressBar all take PromptEnums, so each posted
     * PromptEnums reaches all three.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkLogout(promptEnums: PromptEnums) {
        if (promptEnums == PromptEnums.WANT_TO_LOGOUT){
            isWantToLogout = true
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkPromptDialog(enums: PromptEnums) {

        if (isWantToLogout){
            when (enums) {
                PromptEnums.DIALOG_OK -> {
                    // Clearing the reference does not remove the fragment; showDialogMessage looks
                    // it up by tag again anyway.
                    dialogMessage = null
                }
                PromptEnums.ACCESS_TOKEN_EXPIRED -> {
                    this.showDialogMessage(this.getString(R.string.msg_error_access_token_expired))
                }
                PromptEnums.SERVER_NOT_RESPONSE -> {
                    this.showDialogMessage(this.getString(R.string.msg_error_no_result_code))
                }
                PromptEnums.LOGOUT_FAILED -> {
                    this.showDialogMessage(this.getString(R.string.msg_error_logout))
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkPromptCodeEnums(prompt: PromptErrorCode) {
        if (isWantToLogout){
            // A prompt appears only when code is non-null and toInt succeeds; the untouched code
            // value is what gets formatted into the message.
            prompt.code?.toInt()?.let {
                this.showDialogMessage(String.format(this.getString(R.string.msg_error_access_token_invalid), prompt.code))
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun hideProgressBar(p: PromptEnums) {
        if (p == PromptEnums.HIDE_SOME_VIEW) {
            findViewById<ProgressBar>(R.id.pbShopActivity).visibility = View.GONE
        }
    }

    companion object {
        /**
         * The extra holds either an EnumSubItemType or, when set by start, the apparel shop id as
         * a String.
         */
        const val EXTRA_ENUM = "enumextra"
        const val EXTRA_ID = "EXTRA_ID"
        const val EXTRA_RESERVATION = "EXTRA_RESERVATION"

        /**
         * Putting apparelShopId under EXTRA_ENUM sends initFragment down the shop-details path.
         */
        fun start(activity: Activity, shopId: String?, reservation: String?, apparelShopId: String?) {
            with(Intent(activity, ShopSubActivity::class.java)) {
                putExtra(EXTRA_ID, shopId)
                putExtra(EXTRA_RESERVATION, reservation)
                putExtra(EXTRA_ENUM, apparelShopId)
                activity.startActivity(this)
            }
        }

        fun start(activity: Activity, tfFollowShopDetail: TfFollowShopDetail) {
            // Unpacks the three fields in the same order as the other start.
            start(activity, tfFollowShopDetail.id,tfFollowShopDetail.reservation, tfFollowShopDetail.apparelShopId)
        }
    }
}

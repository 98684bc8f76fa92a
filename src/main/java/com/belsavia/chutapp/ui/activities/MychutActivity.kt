package com.belsavia.chutapp.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.belsavia.chutapp.ChutApplication
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.TfUpdateUserInfo
import com.belsavia.chutapp.enums.CarteTab
import com.belsavia.chutapp.enums.MyChutTabs
import com.belsavia.chutapp.eventbus.GoToCoupon
import com.belsavia.chutapp.eventbus.GoToPage
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.eventbus.PromptErrorCode
import com.belsavia.chutapp.misc.ActivityLifecycleListener
import com.belsavia.chutapp.misc.burgerFlipper
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.misc.encrypt
import com.belsavia.chutapp.misc.getBackArrow
import com.belsavia.chutapp.misc.getUserName
import com.belsavia.chutapp.misc.goToForcedUpdate
import com.belsavia.chutapp.misc.goToMaintenance
import com.belsavia.chutapp.misc.hideKeyboardActivity
import com.belsavia.chutapp.misc.notifyObserver
import com.belsavia.chutapp.misc.NavibarClickListener
import com.belsavia.chutapp.misc.UtilityObj
import com.belsavia.chutapp.network.response.MemberDetails
import com.belsavia.chutapp.ui.adapters.MychutTabLayoutAdapter
import com.belsavia.chutapp.ui.fragments.MychutCouponDetailedFragment
import com.belsavia.chutapp.ui.fragments.PromptFragment
import com.belsavia.chutapp.ui.fragments.ShopFollowingFragment
import com.belsavia.chutapp.ui.fragments.SimpleWebViewFragment
import com.belsavia.chutapp.viewmodel.GenericViewModelFactory
import com.belsavia.chutapp.viewmodel.ViewModelMyChut
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.tabs.TabLayout
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import java.text.SimpleDateFormat
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Top-level constant, usable across the package without a class prefix.
 */
const val MEMBERS_ID = "membersID"

/**
 * Hosts the My Chut tabs (card, message, salon, log) and receives EventBus events while started.
 */
class MychutActivity : AppCompatActivity() {

    val viewModel by lazy{
        ViewModelProviders.of(this,GenericViewModelFactory{ViewModelMyChut()}).get(ViewModelMyChut::class.java)
    }
    /**
     * Member card last received; null until the card loads.
     */
    private var memberDetails : MemberDetails?=null
    private var dialogMessage : PromptFragment? = null
    /**
     * True once the screen named by EXTRA_OPEN_SCREEN has been opened.
     */
    private var isOpenFollow = false

    /**
     * Page index taken from the SENT_BY_PUSH extra; null when the activity was not opened with it.
     */
    var sentViaPush : Int? = null

    override fun onStart() {
        super.onStart()
        // EventBus throws if the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

    }

    override fun onStop() {
        super.onStop()
        // Events posted while the activity is stopped are not delivered here.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<View>(R.id.includeNavibarMychutAct).run{
            findViewById<ImageView>(R.id.naviBarMyChut).run{
                setImageDrawable(getDrawable(R.drawable.navi_mychut_dark))
            }
        }
        (findViewById<ConstraintLayout>(R.id.includeNavibarMychutAct)).children.forEach {
            it.setOnClickListener(NavibarClickListener(this@MychutActivity, R.id.naviBarMyChut))
        }
        // Set after the loop above, which gives every navibar child a NavibarClickListener; this
        // replaces that listener for the My Chut icon only.
        findViewById<ImageView>(R.id.naviBarMyChut).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                supportFragmentManager.run{
                    if(fragments.size != 0){
                        // Pops one back stack entry per attached fragment; popBackStack is
                        // asynchronous, so the pops run after this click returns.
                        repeat(fragments.size){ _ -> popBackStack()}
                    }
                }
                findViewById<ViewPager>(R.id.viewpagerMychutAct).run{
                    // Returns the pager to its first page with the smooth scroll.
                    if(currentItem != 0){
                        setCurrentItem(0, true)
                    }
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mychut)
        findViewById<TextView>(R.id.tvWelcomeUserMychutAct).run {
            text = getUserName(this@MychutActivity)
        }
        chutSharedPrefs(this@MychutActivity).run{
            // Not logged in: open the login screen, forwarding EXTRA_FROM_SCREEN from the incoming
            // intent, and finish this one.
            if(!getBoolean("isLoggedIn", false)){
                startActivity(Intent(this@MychutActivity, MychutLoginActivity::class.java).apply {
                    intent.getStringExtra(EXTRA_FROM_SCREEN)?.let{
                        putExtra(EXTRA_FROM_SCREEN, it)
                    }
                })
                finish()
                return
            }
        }
        lifecycle.addObserver(ActivityLifecycleListener("mychut"))
        findViewById<ImageView>(R.id.ivMychutHeart).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                supportFragmentManager.beginTransaction().run {
                    replace(R.id.frameMychutEntireOverlay, SimpleWebViewFragment.newInstance(getString(R.string.url_heart_mychut))
                        ,"simpleWebview")
                    addToBackStack("simpleWebview")
                    commit()
                }
            }
        })

        // The member id comes from the "membersID" extra, or from the stored "memberId" when that
        // extra is null or blank; the result is "" if neither is set.
        val memberId = intent.getStringExtra("membersID").run{
            if(isNullOrBlank()){
                chutSharedPrefs(this@MychutActivity).getString("memberId","")!!
            }else{
                this
            }
        }
        // Starts the chain: the memberId observer loads the card, order history, session token and
        // FCM token.
        viewModel.memberId.postValue(memberId)
        viewModel.membersCard.observe(this, Observer {
            if(it != null){
                findViewById<TextView>(R.id.tvWelcomeUserMychutAct).run {
                    text = getString(R.string.hello_member_name_or_guest,it.name)
                }
            }
            chutSharedPrefs(this@MychutActivity).run{
                edit().putString("memberNameFull", it?.name)
                    .commit()
            }
            // myChutCardViews must already hold a mutable list; the member card is inserted at
            // index 0 so it stays first.
            val list = viewModel.myChutCardViews.value!! as MutableList
            it?.let{ list.add(0,it) }

            // Kept so the coupon observer can put the card back at index 0 after it clears the
            // list.
            memberDetails = it
            viewModel.myChutCardViews.notifyObserver()
            updateUserInfo()
        })
        viewModel.memberId.observe(this, Observer {
            viewModel.getMemberCardInfo(it)
            viewModel.updateOrderHistory()

            // The second argument is Unix time in whole seconds; for example 1,500,400 ms becomes
            // 1500 because of integer division.
            viewModel.getTokens(getString(R.string.get_tokens, viewModel.memberId.value, "${System.currentTimeMillis()/1000}").encrypt())

            // Fetch the FCM token and keep it for the user info update.
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult>{
                override fun onComplete(p0: Task<InstanceIdResult>) {
                    if(p0.isSuccessful){
                        viewModel.fcmToken.postValue(p0.result?.token)
                        chutSharedPrefs(this@MychutActivity).run{
                            edit().putString("firebaseUserToken", p0.result?.token).commit()
                        }
                        updateUserInfo()
                    }
                }
            })
        })
        // Stores the token in prefs, then uses it for every token-based request on this screen.
        viewModel.sessionToken.observe(this, Observer {
            chutSharedPrefs(this@MychutActivity).edit().putString("sessionToken", it).commit()
            viewModel.getCoupons(getString(R.string.token_only_json, viewModel.sessionToken.value).encrypt())

            viewModel.getMessages(getString(R.string.token_only_json, viewModel.sessionToken.value).encrypt())

            viewModel.getCounselingDateList(getString(R.string.token_only_json, viewModel.sessionToken.value).encrypt())

            viewModel.getMySize(getString(R.string.token_only_json, viewModel.sessionToken.value).encrypt())

            viewModel.getConciergeList(getString(R.string.token_only_json,it).encrypt())

            updateUserInfo()

            // Called from the session token observer, so the requested screen opens only after a
            // session exists.
            showFollowScreen()

        })
        viewModel.coupons.observe(this, Observer {
            // Coupon results replace the whole list, with the member card, if already known, put
            // back first.
            val list = viewModel.myChutCardViews.value!! as MutableList
            list.clear()
            memberDetails?.let{ list.add(0,it)}
            list.addAll(it)

            viewModel.myChutCardViews.notifyObserver()
        })
        getBackArrow(this)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                onBackPressed()
            }
        })
        findViewById<View>(R.id.includeToolbarMychutAct).run {
            findViewById<ImageView>(R.id.ivToolbar).setImageDrawable(getDrawable(R.drawable.toolbar_background_mychut))
        }
        this@MychutActivity.run{
            val hamburger = findViewById<ImageView>(R.id.ivToolbarHamburger)
            hamburger.burgerFlipper(this, R.id.frameMychutEntireSettingsOverlay)
        }
        this@MychutActivity.run{
        initTabLayout()
        }
    }

    private fun initTabLayout() {

        // The page limit equals the fragment count, so every page stays alive and none is
        // recreated when switching tabs.
        val adapter = MychutTabLayoutAdapter(supportFragmentManager,viewModel.fragmentList)
        findViewById<ViewPager>(R.id.viewpagerMychutAct).run{
            setAdapter(adapter)
            offscreenPageLimit = viewModel.fragmentList.size
        }
        // Inflated without a parent; the TabLayout attaches each view when it is set as a tab's
        // custom view.
        val tabCard = LayoutInflater.from(this).inflate(R.layout.my_chut_tab_card_layout, null, false)
        val tabMessage = LayoutInflater.from(this).inflate(R.layout.my_chut_tab_message_layout, null, false)
        val tabSalon = LayoutInflater.from(this).inflate(R.layout.my_chut_tab_salon_layout,null,false)
        val tabLog = LayoutInflater.from(this).inflate(R.layout.my_chut_tab_log_layout, null, false)


        findViewById<TabLayout>(R.id.tablayoutMychutAct).run{
            // setupWithViewPager rebuilds the tabs from the adapter, so custom tab views must be
            // set after this call or they are lost.
            setupWithViewPager(this@MychutActivity.findViewById<ViewPager>(R.id.viewpagerMychutAct))
            getTabAt(MyChutTabs.CARD.position)?.setCustomView(tabCard)
            getTabAt(MyChutTabs.MESSAGE.position)?.setCustomView(tabMessage)
            getTabAt(MyChutTabs.SALON.position)?.setCustomView(tabSalon)
            getTabAt(MyChutTabs.LOG.position)?.setCustomView(tabLog)

            val vp = this@MychutActivity.findViewById<ViewPager>(R.id.viewpagerMychutAct)
            // The extra's value is a page index, and it is also kept in sentViaPush for the card
            // tab handling below.
            if(intent.hasExtra(SENT_BY_PUSH)){
                sentViaPush = intent.getIntExtra(SENT_BY_PUSH,0)
                vp.currentItem = sentViaPush!!
            }
            // Checked after SENT_BY_PUSH, so when both extras are present EXTRA_POSITION decides
            // the starting page.
            if(intent.hasExtra(EXTRA_POSITION)){
                val p = intent.getIntExtra(EXTRA_POSITION, 0)
                vp.currentItem = p
            }
            // The tab selected listener is added below, so it never fires for the starting page;
            // its selected look is set here by hand.
            getTabAt(vp!!.currentItem)?.customView?.run{
                findViewById<ImageView>(R.id.notSelectedView)?.run{
                    visibility = View.GONE
                }
                findViewById<ImageView>(R.id.selectedView)?.run{
                    visibility = View.VISIBLE
                }
            }

            vp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // Position 1 is the message page. This fires while page 1 is the left page of
                    // a scroll, so dragging between pages 1 and 2 also clears the unread flag and
                    // "systemTime".
                    if(position == MyChutTabs.MESSAGE.position){
                        chutSharedPrefs(ChutApplication.applicationContext).edit().putBoolean("pleaseReadMsg", false).run{
                            remove("systemTime" )
                            commit()
                        }
                    }
                }

                override fun onPageSelected(position: Int) {
                    if((getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isAcceptingText){
                        hideKeyboardActivity(this@MychutActivity)
                    }
                    if(position == MyChutTabs.MESSAGE.position){
                        chutSharedPrefs(ChutApplication.applicationContext).edit().putBoolean("pleaseReadMsg", false).run{
                            remove("systemTime" )
                            commit()
                        }
                    }
                }
            })

            addOnTabSelectedListener(object: TabLayout.BaseOnTabSelectedListener<TabLayout.Tab>{
                override fun onTabReselected(p0: TabLayout.Tab?) {

                }

                override fun onTabUnselected(p0: TabLayout.Tab?) {
                    p0?.customView?.run{
                        findViewById<ImageView>(R.id.notSelectedView)?.run{
                            visibility = View.VISIBLE
                        }
                    }
                    p0?.customView?.run{
                        findViewById<ImageView>(R.id.selectedView)?.run{
                            visibility = View.GONE
                        }
                    }
                }

                override fun onTabSelected(p0: TabLayout.Tab?) {
                    if((getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isAcceptingText){
                        hideKeyboardActivity(this@MychutActivity)
                    }
                    // Leaving the tab at position 2 posts CarteTab.MY_SIZE; it must run before
                    // currentTab is overwritten below.
                    if(currentTab == MyChutTabs.SALON.position && p0?.position != MyChutTabs.SALON.position){
                        EventBus.getDefault().post(CarteTab.MY_SIZE)

                    }
                    // -1 when no tab is given; checkPromptDialog then shows no network error
                    // dialog.
                    currentTab = p0?.position ?: -1

                    // Tabs 0 and 1 check for maintenance or a forced update each time they are
                    // selected.
                    if(currentTab == MyChutTabs.CARD.position || currentTab == MyChutTabs.MESSAGE.position){
                        viewModel.checkMaintenanceOrUpdate()
                    }
                    p0?.customView?.run{
                        findViewById<ImageView>(R.id.selectedView).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.notSelectedView).visibility = View.GONE
                    }
                    when(p0?.position){
                        MyChutTabs.CARD.position -> {
                            // Only a push with value 1 reloads coupons on the card tab. Resetting
                            // sentViaPush to 0 makes this happen once, and clearing
                            // isFirstTapMessage skips the first-tap message reload.
                            sentViaPush?.let{ push ->
                                if(push == 1){
                                    if(viewModel.sessionToken.value== null || viewModel.sessionToken.value!!.isBlank()){
                                        viewModel.getTokens(getString(R.string.get_tokens, viewModel.memberId.value, "${System.currentTimeMillis()/1000}").encrypt())
                                        this@MychutActivity.run{
                                            viewModel.sessionToken.observe(this@MychutActivity, Observer {
                                                it?.let{
                                                    viewModel.getCoupons(getString(R.string.token_only_json, it).encrypt())
                                                }
                                            })
                                        }
                                    }
                                    else{
                                        // Read from prefs, where the sessionToken observer stores
                                        // every token it receives.
                                        val sessionToken = chutSharedPrefs(this@MychutActivity).getString("sessionToken",null)
                                        viewModel.getCoupons(getString(R.string.token_only_json, sessionToken).encrypt())
                                    }
                                    isFirstTapMessage = false
                                    sentViaPush = 0

                                }
                            }

                        }
                        MyChutTabs.MESSAGE.position -> {
                            // Messages are fetched on the first tap only; later taps reuse what is
                            // already loaded.
                            if(isFirstTapMessage){
                                if(viewModel.sessionToken.value== null || viewModel.sessionToken.value!!.isBlank()){
                                    viewModel.getTokens(getString(R.string.get_tokens, viewModel.memberId.value, "${System.currentTimeMillis()/1000}").encrypt())
                                    this@MychutActivity.run{
                                        viewModel.sessionToken.observe(this@MychutActivity, Observer {
                                            it?.let{
                                                viewModel.getMessages(getString(R.string.token_only_json, it).encrypt())
                                            }
                                        })
                                    }
                                }else{
                                    val sessionToken = chutSharedPrefs(this@MychutActivity).getString("sessionToken",null)
                                    viewModel.getMessages(getString(R.string.token_only_json, sessionToken).encrypt())
                                }
                            }
                            isFirstTapMessage = false
                        }
                    }
                }

            })

        }
    }

    private fun showFollowScreen() {
        // isOpenFollow is set only inside the delayed runnable, after the 1000 ms wait. Once the
        // screen has opened, later session tokens do not open it again.
        if(intent.hasExtra(EXTRA_OPEN_SCREEN) && !isOpenFollow){
            android.os.Handler().postDelayed(object : Runnable{
                override fun run() {
                    intent.getStringExtra(EXTRA_OPEN_SCREEN).let{
                        when(it){
                            "shopFollowing" -> {
                                supportFragmentManager.beginTransaction().run{
                                    addToBackStack(null)
                                    replace(R.id.frameMychutEntireOverlay, ShopFollowingFragment.newInstance("MychutActivity"))
                                    commit()
                                }
                                isOpenFollow = true

                            }
                            "shopDetails" ->{
                                UtilityObj.followShopCache.run {
                                    startActivity(Intent(this@MychutActivity,ShopSubActivity::class.java)
                                        .putExtra("enumextra", apparelShopId)
                                        .putExtra("EXTRA_ID", id)
                                        .putExtra("EXTRA_RESERVATION", reservation))
                                }
                                isOpenFollow = true
                            }
                        }
                    }
                }
            }, 1000)
        }
    }

    /**
     * Position of the selected tab, or -1 before any tab selection event.
     */
    internal var currentTab = -1

    /**
     * Sends the member's info once member card, session token and FCM token are all known,
     * unless it has already been updated.
     */
    fun updateUserInfo(){
        // Runs from the member card, session token and FCM token callbacks; whichever arrives last
        // triggers the send. If admissionDateTime does not match "yyyy/MM/dd", parse throws
        // ParseException.
        if(viewModel.membersCard.value != null && viewModel.sessionToken.value != null && viewModel.fcmToken.value != null){
            val info = viewModel.membersCard.value!!
            val tfInfo = TfUpdateUserInfo(viewModel.sessionToken.value!!,
                viewModel.fcmToken.value!!,
                info.getBirthMonth(),
                SimpleDateFormat("yyyy/MM/dd").parse(info.admissionDateTime),
                info.firstPurchase,
                info.currentRankId,
                info.barcodeNumber)
            // Set by the USER_INFO_UPDATED event in setUserInfoUpdatedKey, so the info is sent at
            // most until the server confirms once.
            val isUpdated = chutSharedPrefs(this@MychutActivity).getBoolean("is_user_info_updated", false)
            if(!isUpdated)
            viewModel.putNewUserInfo(tfInfo.encryptedString)
        }
    }

    fun showDialogMessage(message : String){
        // At most one PromptFrag is shown; executePendingTransactions makes the tag findable at
        // once, so a second error right after is dropped.
        dialogMessage = supportFragmentManager.findFragmentByTag("PromptFrag") as PromptFragment?
        if(dialogMessage == null){
            supportFragmentManager.beginTransaction().run{
                addToBackStack("PromptFrag")
                add(R.id.frameMychutEntireOverlay, PromptFragment.newInstance(false,message, getString(R.string.button_ok), null, PromptEnums.DIALOG_OK, null),"PromptFrag")
                commit()
            }
           supportFragmentManager.executePendingTransactions()
        }
    }
    fun showQrErrorDialog(message: String,title : String){
        dialogMessage = supportFragmentManager.findFragmentByTag("PromptFrag") as PromptFragment?
        if(dialogMessage == null){
            supportFragmentManager.beginTransaction().run{
                addToBackStack("PromptFrag")
                add(R.id.frameMychutEntireOverlay, PromptFragment.newInstance(false, message, getString(R.string.button_ok), null, PromptEnums.DIALOG_OK, null, title),"PromptFrag")
                commit()
            }
            supportFragmentManager.executePendingTransactions()
        }
    }

    /**
     * Every PromptEnums post reaches all PromptEnums subscribers in this class; each one filters
     * for its own values and ignores the rest.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setUserInfoUpdatedKey(enums: PromptEnums){
        if(enums == PromptEnums.USER_INFO_UPDATED){
            chutSharedPrefs(this@MychutActivity).edit().putBoolean("is_user_info_updated",true).commit()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun goToCouponDetails(goToCoupon: GoToCoupon){
        supportFragmentManager.beginTransaction().run{
            addToBackStack("couponDetailedFrag")
            replace(R.id.frameMychutOverNavi, MychutCouponDetailedFragment.newInstance(goToCoupon), "couponDetailedFrag")
            commit()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun goToPageTriggered(link : GoToPage){
        findViewById<View>(R.id.includeNavibarMychutAct).run{
            elevation=1f
        }
        supportFragmentManager.beginTransaction().run{
            addToBackStack("simpleWebview")
            replace(R.id.frameMychutEntireOverlay, SimpleWebViewFragment.newInstance(link.url),"simpleWebview")
            commit()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun goToLogin(prom: PromptEnums){
        if(prom == PromptEnums.GO_TO_ACTIVITY){
            startActivity(Intent(this@MychutActivity, MychutLoginActivity::class.java))
            finish()
        }
    }

    /**
     * MAINTENANCE and FORCED_UPDATE leave this screen; all other values are ignored here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun goToMainOrUpdate(prom: PromptEnums){
        when(prom){
            PromptEnums.MAINTENANCE -> goToMaintenance(this@MychutActivity)
            PromptEnums.FORCED_UPDATE -> goToForcedUpdate(this@MychutActivity)
            else -> {}
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun turnOffProgressBar(p: PromptEnums){
        if(p == PromptEnums.HIDE_SOME_VIEW){
            findViewById<ProgressBar>(R.id.pbMyChutAct)?.run{
                visibility = View.GONE
            }
        }
    }

    /**
     * True until the message tab has loaded messages once or a push has been handled on the card
     * tab.
     */
    private var isFirstTapMessage = true

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkPromptDialog(enums: PromptEnums){
        when(enums){
            // Clears the dialog reference once the user dismisses it.
            PromptEnums.DIALOG_OK -> {
                dialogMessage = null
            }
            PromptEnums.ACCESS_TOKEN_EXPIRED -> {
                showDialogMessage(getString(R.string.msg_error_access_token_expired))
            }
            PromptEnums.SERVER_NOT_RESPONSE -> {
                showDialogMessage(getString(R.string.msg_error_no_result_code))
            }
            PromptEnums.LOGOUT_FAILED -> {
                showDialogMessage(getString(R.string.msg_error_logout))
            }
            PromptEnums.LOGIN_FAILED -> {
                showDialogMessage(getString(R.string.msg_error_login))
            }
            PromptEnums.API_OR_NETWORK_FAILED ->{
                // The error text depends on the open tab: 1 gets the message-list text, 0 and 2
                // the generic one, and any other tab shows nothing.
                if(currentTab == MyChutTabs.MESSAGE.position){
                    showDialogMessage(getString(R.string.msg_error_message_list))
                }
                else if(currentTab == MyChutTabs.CARD.position || currentTab == MyChutTabs.SALON.position){
                    showDialogMessage(getString(R.string.msg_error_get_data_failed))
                }
            }
            else -> {}
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkPromptCodeEnums(prompt : PromptErrorCode){
            // The dialog is shown only when the error carries a code, which is formatted into the
            // message.
            prompt.code?.let{
                showDialogMessage(String.format(getString(R.string.msg_error_access_token_invalid) ,prompt.code))
            }
    }

    companion object {
        const val TAG = "MychutActivity"
        /**
         * Navibar positions; these are not ViewPager page indexes.
         */
        const val NAV_POS_TOPICS = 0
        const val NAV_POS_ITEM = 1
        const val NAV_POS_MY_CHUT = 2
        const val NAV_POS_RESERVE = 3
        const val EXTRA_FROM_SCREEN = "extra_from_screen"
        const val EXTRA_OPEN_SCREEN = "extra_open_screen"
        const val EXTRA_POSITION = "position"
        /**
         * Intent key whose int value is the page to open.
         */
        const val SENT_BY_PUSH = "viaBadge"
    }
}

/*
 * Runs the topics screen: a two-tab ViewPager, a toolbar with a back arrow and a push icon, a
 * bottom navigation bar, and a blurred overlay card that appears when a TfSpecialInfo event
 * arrives with an image. Every @Subscribe handler runs only between onStart and onStop, because
 * that is when the activity is registered with EventBus. Logout error prompts appear only after a
 * WANT_TO_LOGOUT event has set a flag. The push icon follows the "pleaseReadMsg" preference, read
 * in onResume and watched by a change listener. Intent extras choose the first tab, the greeting
 * name and whether to reset to the top.
 */
package com.belsavia.chutapp.ui.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.lifecycle.ViewModelProviders
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.TfSpecialInfo
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.eventbus.PromptErrorCode
import com.belsavia.chutapp.misc.ActivityLifecycleListener
import com.belsavia.chutapp.misc.NavibarClickListener
import com.belsavia.chutapp.misc.SupportRenderScriptBlur
import com.belsavia.chutapp.misc.burgerFlipper
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.misc.goToForcedUpdate
import com.belsavia.chutapp.misc.goToMaintenance
import com.belsavia.chutapp.misc.userName
import com.belsavia.chutapp.ui.adapters.TopicsTabLayoutAdapter
import com.belsavia.chutapp.ui.fragments.PromptFragment
import com.belsavia.chutapp.ui.fragments.SimpleWebViewFragment
import com.belsavia.chutapp.ui.fragments.TopicsInfoFragment
import com.belsavia.chutapp.ui.fragments.TopicsSpecialFragment
import com.belsavia.chutapp.viewmodel.GenericViewModelFactory
import com.belsavia.chutapp.viewmodel.ViewModelTopics
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import eightbitlab.com.blurview.BlurView
import kotlinx.android.synthetic.main.activity_topics.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.jvm.JvmStatic

class TopicsActivity : AppCompatActivity() {
  /**
   * Holds the prompt found by its tag, or null. DIALOG_OK clears it, but showDialogMessage looks
   * the prompt up again by tag anyway.
   */
  private var dialogMessage: PromptFragment? = null
  /**
   * Set to true by WANT_TO_LOGOUT and never reset in this class. It gates both logout error
   * handlers.
   */
  private var isWantToLogout = false

  /**
   * Kept in a field because SharedPreferences holds its change listeners only weakly. Without this
   * reference the listener could be garbage collected.
   */
  private lateinit var spListener: SharedPreferences.OnSharedPreferenceChangeListener

  val viewModel by lazy { ViewModelProviders.of(this, GenericViewModelFactory { ViewModelTopics() }).get(ViewModelTopics::class.java) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_topics)

    // A missing key counts as a first login. finish() does not return early, so the rest of
    // onCreate still runs.
    if (chutSharedPrefs().getBoolean("firstLogin", true)) {
      startActivity(Intent(this, WelcomeActivity::class.java))
      finish()
    }

    relativeSpecial.setOnClickListener {
      close()
    }

    // Tapping the card only posts HANDLE_REDIRECT. Whichever subscriber listens for that event
    // decides what happens.
    cvSpecial.setOnClickListener { EventBus.getDefault().post(PromptEnums.HANDLE_REDIRECT) }

    ivToolbarHamburger.burgerFlipper(this, R.id.frameTopicsOverNavi) { }

    //when we're in fragment, back arrow
    ivToolbarBackArrow.setOnClickListener{
      // When the back stack has entries, a SimpleWebViewFragment with history steps back inside
      // its WebView before the fragment itself is popped. Otherwise the arrow acts like the system
      // back key.
      val inFragment = supportFragmentManager.findFragmentById(R.id.frameTopicsForFragments)
      when {
        //if canGoBack is true, go back! : else, close fragment
        supportFragmentManager.backStackEntryCount != 0 -> {
          // view!! assumes the fragment in the frame has already created its view.
          if (inFragment is SimpleWebViewFragment && inFragment.view!!.findViewById<WebView>(R.id.wvSimple).canGoBack()) inFragment.view!!.findViewById<WebView>(R.id.wvSimple).goBack()
          else supportFragmentManager.popBackStack()
        }
        else -> onBackPressed()
      }
    }

    lifecycle.addObserver(ActivityLifecycleListener(activityName = "topics"))

    spListener = object : SharedPreferences.OnSharedPreferenceChangeListener{
      override fun onSharedPreferenceChanged(p0: SharedPreferences?, p1: String?) {
        when(p1) {
          "pleaseReadMsg" -> ivPushIcon.setImageDrawable(getDrawable(R.drawable.push_notification_dot))
        }
      }
    }

    chutSharedPrefs().registerOnSharedPreferenceChangeListener(spListener)

    val f1 = TopicsSpecialFragment.newInstance()
    val f2 = TopicsInfoFragment.newInstance()
    val tabAdapter = TopicsTabLayoutAdapter(supportFragmentManager, mutableListOf(f1, f2), this)

    viewPagerTopicsAct.adapter = tabAdapter

    // There are only two pages, so a limit of 2 keeps both tab fragments alive while the user
    // switches tabs.
    viewPagerTopicsAct.offscreenPageLimit = 2
    tabLayoutInfoAct.setupWithViewPager(this@TopicsActivity.viewPagerTopicsAct)


    ivPushIcon.setOnClickListener{
      // Disabled so repeated taps cannot start MychutActivity twice. onResume makes the icon
      // clickable again.
      it.isClickable = false
      val intent = Intent(applicationContext, MychutActivity::class.java)
      // viaBadge is added only for logged-in users. Guests open MychutActivity without it.
      if (chutSharedPrefs().getBoolean("isLoggedIn", false)) intent.putExtra("viaBadge", 1)
      startActivity(intent)
    }

    changeItemPositionViewPager()

  }

  override fun onStart() {
    super.onStart()
    // EventBus throws if an already registered subscriber is registered again, hence the check.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this)
    }
  }

  override fun onResume() {
    super.onResume()
    naviBarTopics.setImageDrawable(getDrawable(R.drawable.navi_topics_dark))

    (includeNavibarTopicsActivity as ConstraintLayout).children.forEach { it.setOnClickListener(NavibarClickListener(this, R.id.tvNaviTopics)) }

    naviBarTopics.setOnClickListener { moveToTop() }

    // Sets the icon from the stored flag on every resume, so a change made while the screen was
    // hidden still shows. The listener only reacts to changes while it is registered.
    applicationContext.chutSharedPrefs().let {
      if (it.getBoolean("pleaseReadMsg", false)) {
        ivPushIcon.setImageDrawable(getDrawable(R.drawable.push_notification_dot))
      } else {
        ivPushIcon.setImageDrawable(getDrawable(R.drawable.push_notification))
      }
      ivPushIcon.isClickable = true

      spListener = object : SharedPreferences.OnSharedPreferenceChangeListener{
        override fun onSharedPreferenceChanged(p0: SharedPreferences?, p1: String?) {
          when(p1) {
            "pleaseReadMsg" -> ivPushIcon.setImageDrawable(getDrawable(R.drawable.push_notification_dot))
          }
        }
      }

      chutSharedPrefs().registerOnSharedPreferenceChangeListener(spListener)
    }

    // With PASSED_NAME present the name is formatted into the greeting string; otherwise userName
    // is shown as is.
    tvTopicsUserNameGreeting.text = if (intent.hasExtra(PASSED_NAME)){
      getString(R.string.hello_member_name_or_guest, intent.getStringExtra(PASSED_NAME))
    } else userName

    if (intent.hasExtra(EXTRA_ROOT)) moveToTop()

  }

  override fun onStop() {
    super.onStop()
    if (EventBus.getDefault().isRegistered(this)){
      EventBus.getDefault().unregister(this)
    }
  }

  override fun onBackPressed() {
    // When this is the task root and nothing is stacked, the task is sent to the background
    // instead of finishing the activity.
    if (this.isTaskRoot && supportFragmentManager.backStackEntryCount == 0){
      //if no fragment, simply just go to Launcher!
      moveTaskToBack(true)
    }else super.onBackPressed()
  }

  /**
   * Sets up two blurs: radius 3 over the navigation bar and radius 1 over the pager, both cleared
   * with the window background. It is called only after the overlay image has loaded.
   */
  private fun setupBlurView() {
    val windowBackground = window?.decorView?.background

    //Glassy effect
    findViewById<BlurView>(R.id.blurNaviView).let {
      it.visibility = View.VISIBLE
      it.setupWith(includeNavibarTopicsActivity as ConstraintLayout)
        .setFrameClearDrawable(windowBackground)
        .setBlurAlgorithm(SupportRenderScriptBlur(this))
        .setBlurRadius(3f)
        .setHasFixedTransformationMatrix(true)
    }

    blurView.visibility = View.VISIBLE
    blurView.setupWith(viewPagerTopicsAct)
      .setFrameClearDrawable(windowBackground)
      .setBlurAlgorithm(SupportRenderScriptBlur(this))
      .setBlurRadius(1f)
      .setHasFixedTransformationMatrix(true)
  }

  private fun changeItemPositionViewPager() {

    // The default is 0, the first tab. For example, getIntent(context, 1) opens on the second tab.
    val viaIntent = intent?.getIntExtra(EXTRA_TAB_POSITION, 0)
    if (viaIntent != null) viewPagerTopicsAct?.setCurrentItem(viaIntent)

  }

  /**
   * Records notice_seen, then hides the overlay and both blur layers that setupBlurView made
   * visible.
   */
  fun close() {
    chutSharedPrefs().edit().putBoolean("notice_seen", true).apply()
    relativeSpecial.visibility = View.GONE
    blurView.visibility = View.GONE
    blurNaviView.visibility = View.GONE
  }

  private fun moveToTop() {
    // The count covers every fragment the manager holds, not back stack entries. Pops beyond the
    // stack depth find an empty stack and do nothing.
    if (supportFragmentManager.fragments.size != 0) {
      for (i in 0 until supportFragmentManager.fragments.size) supportFragmentManager.popBackStack()
    }

    if (viewPagerTopicsAct.currentItem != 0) viewPagerTopicsAct.setCurrentItem(0, true)
  }

  private fun showDialogMessage(message: String) {
    // Looking up the tag keeps prompts from stacking. executePendingTransactions makes the new
    // prompt findable at once, so a second event right after does not add another.
    dialogMessage = supportFragmentManager.findFragmentByTag("PromptFrag") as PromptFragment?
    if (dialogMessage == null) {
      supportFragmentManager?.beginTransaction()?.addToBackStack("PromptFrag")?.add(
        R.id.frameTopicsOverNavi,
        PromptFragment.newInstance(
          isTwoButton = false,
          msgBody = message,
          msgConfirm = getString(R.string.button_ok),
          msgDeny = null,
          yesE = PromptEnums.DIALOG_OK,
          noE = null),
        "PromptFrag"
      )?.commit()
      supportFragmentManager?.executePendingTransactions()
    }
  }

  /**
   * EventBus hands each PromptEnums event to every subscriber method for that type in this class.
   * Each method picks out only the values it cares about.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun checkLogout(promptEnums: PromptEnums) {
    if (promptEnums == PromptEnums.WANT_TO_LOGOUT) isWantToLogout = true
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun checkPromptDialog(enums: PromptEnums) {
    if (isWantToLogout) {
      // The when is not exhaustive. Any other value, and every value before a logout request, is
      // ignored.
      when (enums) {
        PromptEnums.DIALOG_OK -> dialogMessage = null
        PromptEnums.ACCESS_TOKEN_EXPIRED -> showDialogMessage(getString(R.string.msg_error_access_token_expired))
        PromptEnums.SERVER_NOT_RESPONSE -> showDialogMessage(getString(R.string.msg_error_no_result_code))
        PromptEnums.LOGOUT_FAILED -> showDialogMessage(getString(R.string.msg_error_logout))
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun checkPromptCodeEnums(prompt: PromptErrorCode) {
    if (isWantToLogout) {
      prompt.code?.let {
        // The error code fills the format placeholder in the string resource. A null code shows
        // nothing.
        showDialogMessage(String.format(getString(R.string.msg_error_access_token_invalid), it))
      }
    }
  }

  companion object {
    const val EXTRA_ROOT = "EXTRA_ROOT"
    const val PASSED_NAME = "whatsyourname"
    private const val EXTRA_TAB_POSITION = "EXTRA_TAB_POSITION"

    @JvmStatic
    fun getIntent(context: Context, tabPosition: Int): Intent = Intent(context, TopicsActivity::class.java).apply {
      putExtra(EXTRA_TAB_POSITION, tabPosition)
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun hideOtherFrags(en: PromptEnums) {
    when (en) {
      PromptEnums.FOR_BACK_STACK -> {
        // Pops only when a fragment is currently in the overlay frame above the navigation bar.
        supportFragmentManager.findFragmentById(R.id.frameTopicsOverNavi)?.run {
          supportFragmentManager.popBackStack()
        }
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun checkMaintenanceOrUpdate(en: PromptEnums) {
    when (en) {
      PromptEnums.FORCED_UPDATE -> goToForcedUpdate()
      PromptEnums.MAINTENANCE -> goToMaintenance()
    }
  }


  @Subscribe(threadMode = ThreadMode.MAIN)
  fun openDialog(info: TfSpecialInfo) {
    // An empty URL shows nothing. Otherwise the overlay becomes visible only once Picasso has
    // loaded the image, and a failed load leaves it hidden.
    if (info.image_url.isEmpty()) return
    Picasso.get().load(info.image_url)
      .into(img_special, object : Callback {
        override fun onSuccess() {
          setupBlurView()
          relativeSpecial.visibility = View.VISIBLE
          tv_title.text = info.title
          tv_body.text = info.body
        }
        override fun onError(e: Exception?) {
          return
        }
      })
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun closeDialog(en: PromptEnums) {
    // CLOSE_DIALOG hides the overlay the same way a tap on its background does, including saving
    // notice_seen.
    if (en == PromptEnums.CLOSE_DIALOG) close()
  }
}

/*
 * Shows the settings screen, where each link row opens its URL in a web view fragment stacked over
 * this one and, for logged-in users, a logout row starts a chain of server calls. Logout runs in
 * stages: a WANT_TO_LOGOUT event fetches new tokens, and storing the access token fires
 * isTokenCreated. Its observer deletes that token on the server, success fires
 * isSessionTokenDeleted, and that observer sends the Firebase instance token to the server.
 * Success there fires isFcmTokenRefreshed, which wipes local data and restarts at TopicsActivity.
 * Each stage hands off through a LiveData observed with viewLifecycleOwner, and failures are
 * reported as EventBus events.
 */
package com.belsavia.chutapp.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.TfConciergeRealm
import com.belsavia.chutapp.data.TfSimpleResult
import com.belsavia.chutapp.data.TfTokens
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.eventbus.PromptErrorCode
import com.belsavia.chutapp.misc.backgroundExecution
import com.belsavia.chutapp.misc.toast
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.misc.decrypt
import com.belsavia.chutapp.misc.encrypt
import com.belsavia.chutapp.misc.getBackArrow
import com.belsavia.chutapp.misc.getHamburger
import com.belsavia.chutapp.misc.goToForcedUpdate
import com.belsavia.chutapp.misc.goToMaintenance
import com.belsavia.chutapp.network.NetworkCallsTf
import com.belsavia.chutapp.ui.activities.TopicsActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import kotlinx.android.synthetic.main.fragment_settings.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SettingsFragment : Fragment() {

    /**
     * The activity's hamburger icon; it shows a close X while this screen is open and is set back
     * to custom_hamburger on close, on logout and in onDestroy.
     */
    private var burger: ImageView? = null
    private var backArrow: ImageView? = null
    /**
     * Back arrow visibility captured in onCreate, so onDestroy shows the arrow again only if it
     * was visible before; it stays null when no back arrow exists.
     */
    private var isBackArrowVisible: Boolean? = null
    /**
     * Holds every request started through backgroundExecution here, so that onDestroy can cancel
     * them all at once.
     */
    internal val compositeDisposable by lazy { CompositeDisposable() }
    /**
     * Receives the Firebase instance token in observeData; this class only writes it.
     */
    internal val firebaseToken = MutableLiveData<String>()
    internal val isFcmTokenRefreshed = MutableLiveData<Boolean>()
    internal val isSessionTokenDeleted = MutableLiveData<Boolean>()
    /**
     * Starts as the stored token and is replaced by the fresh access token during logout; that
     * replaced value is the one sent for deletion.
     */
    internal var sessionToken: String? = null
    private val isTokenCreated = MutableLiveData<Boolean>()
    /**
     * Id of the parent container, used as the target for the prompt and web view fragments so they
     * are added on top of this screen. It must be non-null by the time a row is tapped.
     */
    private var containerId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
        backArrow = getBackArrow(activity!!)
        // The back arrow is hidden while settings are shown, after its earlier state is recorded.
        isBackArrowVisible = backArrow?.let { it.visibility == View.VISIBLE }
        backArrow?.visibility = View.GONE
        sessionToken = activity!!.chutSharedPrefs().getString("sessionToken", null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        containerId = container?.id
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return LayoutInflater.from(context!!)
                .inflate(R.layout.fragment_settings, container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        burger = getHamburger(activity!!)
        burger?.visibility = View.VISIBLE
        burger?.setImageDrawable(activity!!.getDrawable(R.drawable.ic_close_x_white))
        // Tapping the left area pops this fragment and restores the hamburger icon, mirroring the
        // close X set just above.
        leftSettingsArea.setOnClickListener {
            activity!!.supportFragmentManager.popBackStack()
            burger?.setImageDrawable(activity!!.getDrawable(R.drawable.custom_hamburger))
        }
        accountLayout.attachClickOnUrl(context!!.getString(R.string.url_account_settings))
        webMyPageLayout.attachClickOnUrl(context!!.getString(R.string.url_web_my_page))
        privacyPolicyLayout.attachClickOnUrl(context!!.getString(R.string.url_privacy_policy))
        instagramLayout.attachClickOnUrl(context!!.getString(R.string.url_instagram))
        facebookLayout.attachClickOnUrl(context!!.getString(R.string.url_facebook))
        twitterLayout.attachClickOnUrl(context!!.getString(R.string.url_twitter))
        lineLayout.attachClickOnUrl(context!!.getString(R.string.url_line))
        pointLayout.attachClickOnUrl(context!!.getString(R.string.url_setting_point))
        deleteAccountLayout.attachClickOnUrl(context!!.getString(R.string.url_delete_account))
        // A missing isLoggedIn key counts as logged out, so the logout row is hidden.
        if (!context!!.chutSharedPrefs().getBoolean("isLoggedIn", false)) {
            logoutLayout.visibility = View.GONE
        } else {
            logoutLayout.visibility = View.VISIBLE
            logoutLayout.setOnClickListener {
                // The prompt is added over this screen on the back stack with
                // PromptEnums.WANT_TO_LOGOUT; logoutResult acts when that value is posted.
                activity!!.supportFragmentManager
                        .beginTransaction()
                        .addToBackStack("")
                        .add(
                                containerId!!,
                                PromptFragment.newInstance(
                                        true,
                                        getString(R.string.will_you_logout),
                                        getString(R.string.yes_i_will_logout),
                                        getString(R.string.cancel_msg),
                                        PromptEnums.WANT_TO_LOGOUT,
                                        null
                                )
                        ).commit()
            }
        }
        // Called here because the observers are bound to viewLifecycleOwner, which exists only
        // once the view has been created.
        observeData()
    }

    /** Issuing network call request to get new tokens for network authentication. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun logoutResult(prompt: PromptEnums) {
        // Both subscribers in this class receive every PromptEnums event, so each one filters for
        // its own value. The progress bar shown here is hidden by closePbSettings on DIALOG_OK or
        // at the end of a successful logout.
        if (prompt == PromptEnums.WANT_TO_LOGOUT) {
            pbSettings.visibility = View.VISIBLE
            // The payload is the get_tokens format filled with memberId ("" if absent) and the
            // time in whole seconds, then encrypted; for example, 12345678 ms gives "12345".
            backgroundExecution(
                NetworkCallsTf.getTokens(
                    encrypt(
                        getString(
                            R.string.get_tokens,
                            context!!.chutSharedPrefs().getString("memberId", ""),
                            (System.currentTimeMillis() / 1000).toString()
                        )
                    )
                ),
                compositeDisposable,
                {},
                { rawResult ->
                    if (rawResult.isNotBlank()) {
                        // The response is decrypted, then parsed as TfTokens, whose resultCode
                        // selects the outcome.
                        val tokens =
                            NetworkCallsTf.gson.fromJson(decrypt(rawResult), TfTokens::class.java)
                        // Codes 0 to 4 map to success, error prompt, forced update, maintenance
                        // and expired token; any other code does nothing.
                        when (tokens.resultCode) {
                            0 -> {
                                activity
                                    ?.apply {
                                        // commit writes synchronously, so the new token is
                                        // persisted before the next step starts.
                                        chutSharedPrefs().edit()
                                            .putString("sessionToken", tokens.accessToken)
                                            .commit()
                                    }
                                // sessionToken is assigned before postValue so the isTokenCreated
                                // observer formats the delete request with the new token.
                                sessionToken = tokens.accessToken
                                isTokenCreated.postValue(true)
                            }
                            1 ->
                                // Show some error.
                                EventBus.getDefault().post(PromptErrorCode(tokens.errCode))
                            2 -> activity!!.goToForcedUpdate()
                            3 -> activity!!.goToMaintenance()
                            4 -> EventBus.getDefault().post(PromptEnums.ACCESS_TOKEN_EXPIRED)
                        }
                    } else {
                        // A blank body is treated as no server response.
                        EventBus.getDefault().post(PromptEnums.SERVER_NOT_RESPONSE)
                    }
                },
                { error ->
                    EventBus.getDefault().post(PromptEnums.LOGOUT_FAILED)
                })
            // The token deletion waits for isTokenCreated, so it runs only after step 0 has stored
            // the new token in sessionToken. Only the first WANT_TO_LOGOUT adds the observer, so a
            // retry neither deletes at once on the old value nor deletes twice.
            if (!isTokenCreated.hasObservers()) isTokenCreated.observe(viewLifecycleOwner, Observer {
                // The delete request carries the current sessionToken, read when the observer
                // fires.
                backgroundExecution(
                    NetworkCallsTf.deleteAccessToken(
                        encrypt(
                            getString(
                                R.string.delete_session_token,
                                sessionToken
                            )
                        )
                    ),
                    compositeDisposable,
                    {},
                    {
                        if (it.isNotBlank()) {
                            val result =
                                NetworkCallsTf.gson.fromJson(
                                    decrypt(it),
                                    TfSimpleResult::class.java
                                )
                            when (result.resultCode) {
                                // True here drives the Firebase step in observeData.
                                0 -> isSessionTokenDeleted.postValue(true)
                                1 ->
                                    // Show some error.
                                    EventBus.getDefault().post(PromptErrorCode(result.errCode))
                                2 -> activity!!.goToForcedUpdate()
                                3 -> activity!!.goToMaintenance()
                                4 -> EventBus.getDefault().post(PromptEnums.ACCESS_TOKEN_EXPIRED)
                            }
                        } else {
                            EventBus.getDefault().post(PromptEnums.SERVER_NOT_RESPONSE)
                        }
                    },
                    {
                        it.printStackTrace()
                        // False makes the isSessionTokenDeleted observer post LOGOUT_FAILED.
                        isSessionTokenDeleted.postValue(false)
                    }
                )
            })
        }
    }

    /** Closing the progress bar so that user can take any action he want to ! */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun closePbSettings(prompt: PromptEnums) {
        // The synthetic pbSettings view can be null once the view is gone, so both the check and
        // the safe call guard against that.
        if (prompt == PromptEnums.DIALOG_OK && pbSettings != null) {
            pbSettings?.visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        // Events are received only between onStart and onStop; the isRegistered checks prevent
        // EventBus from registering or unregistering twice.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing cancels any logout request still in flight after the fragment is destroyed.
        if (!compositeDisposable.isDisposed) compositeDisposable.dispose()
        // Restores the activity's icons to their state before this screen opened.
        burger?.setImageDrawable(activity!!.getDrawable(R.drawable.custom_hamburger))
        if (isBackArrowVisible == true) backArrow?.visibility = View.VISIBLE
    }

    companion object {
        @JvmStatic
        fun newInstance() = SettingsFragment()
    }

    private fun observeData() {
        // A true value runs the Firebase step; false, as posted by a failed delete, becomes
        // LOGOUT_FAILED.
        isSessionTokenDeleted.observe(viewLifecycleOwner, Observer {
            if (it) {
                // The instance ID arrives asynchronously. On failure the listener just returns, so
                // no event is posted and the progress bar stays visible.
                FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful){
                        return@OnCompleteListener
                    } else {
                        // The same token is posted to firebaseToken and then formatted into the
                        // put_general_fire_token request.
                        firebaseToken.postValue(task.result?.token)
                        // We got the firebase token to recognise uniquely, now refresh it on server.
                        backgroundExecution(
                            NetworkCallsTf.putGeneralFireToken(
                                encrypt(
                                    getString(
                                        R.string.put_general_fire_token,
                                        task.result?.token
                                    )
                                )
                            ),
                            compositeDisposable,
                            {},
                            {
                                if (it.isNotBlank()) {
                                    val result =
                                        NetworkCallsTf.gson.fromJson(
                                            decrypt(it),
                                            TfSimpleResult::class.java
                                        )
                                    when (result.resultCode) {
                                        // True here triggers the local cleanup in the
                                        // isFcmTokenRefreshed observer.
                                        0 -> isFcmTokenRefreshed.postValue(true)
                                        1 ->
                                            // Show some error.
                                            EventBus.getDefault().post(PromptErrorCode(result.errCode))
                                        2 -> activity!!.goToForcedUpdate()
                                        3 -> activity!!.goToMaintenance()
                                        4 -> EventBus.getDefault().post(PromptEnums.ACCESS_TOKEN_EXPIRED)
                                    }
                                } else {
                                    EventBus.getDefault().post(PromptEnums.SERVER_NOT_RESPONSE)
                                }
                            },
                            {
                                it.printStackTrace()
                                // A transport error posts two events, a logout failure and a
                                // general API or network failure.
                                EventBus.getDefault().post(PromptEnums.LOGOUT_FAILED)
                                EventBus.getDefault().post(PromptEnums.API_OR_NETWORK_FAILED)
                            }
                        )
                    }
                })
            } else {
                EventBus.getDefault().post(PromptEnums.LOGOUT_FAILED)
            }
        })
        // The final step runs on any value posted, although only true is ever posted here.
        isFcmTokenRefreshed.observe(viewLifecycleOwner, Observer {
            // All WebView cookies are cleared, so pages opened from this screen no longer see the
            // earlier web session.
            CookieManager.getInstance().removeAllCookies(ValueCallback {})
            try {
                val tfRealmDB = Realm.getDefaultInstance()
                // Every TfConciergeRealm row is deleted asynchronously, and the Realm instance is
                // closed in both the success and error callbacks. An exception from opening Realm
                // is only printed, and logout continues.
                tfRealmDB?.executeTransactionAsync({ realmDB ->
                    realmDB.delete(TfConciergeRealm::class.java)
                }, { tfRealmDB.close() }, { tfRealmDB.close() })
            } catch (e: Exception) {
                e.printStackTrace()
            }
            activity!!.toast("ログアウトしました。")
            // Preferences are cleared, which removes sessionToken, memberId and isLoggedIn. The
            // two flags are then written back so they survive logout, and commit makes this
            // synchronous before the restart.
            activity!!.chutSharedPrefs().edit().apply {
                clear()
                putBoolean("firstLogin", false)
                putBoolean("notice_seen", true)
                commit()
            }
            // The fragment is popped and its UI reset before the task is replaced.
            burger?.setImageDrawable(activity!!.getDrawable(R.drawable.custom_hamburger))
            activity!!.supportFragmentManager.popBackStack()
            pbSettings.visibility = View.GONE
            Intent(
                context!!.applicationContext,
                TopicsActivity::class.java
            )
                .apply {
                    // NEW_TASK is needed to start from the application context, and CLEAR_TASK
                    // removes the existing activities so TopicsActivity starts a fresh task.
                    flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                .run { startActivity(this) }
        })
    }

    /**
     * Each tap adds a SimpleWebViewFragment over this screen, tagged and back-stacked as
     * "simpleWebview". Pressing back then returns here instead of closing settings, and it does
     * nothing if the fragment has no activity.
     */
    private fun View.attachClickOnUrl(url: String) {
        this.setOnClickListener {
            activity?.supportFragmentManager
                ?.beginTransaction()
                ?.addToBackStack("simpleWebview")
                ?.add(
                    containerId!!,
                    SimpleWebViewFragment.newInstance(url, true),
                    "simpleWebview"
                )
                ?.commit()
        }
    }
}

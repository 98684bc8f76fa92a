/*
 * Hosts a single-fragment screen with its toolbar and navigation bar hidden, showing a
 * WelcomeFragment the first time it is created. While started, it listens on the default EventBus
 * for PromptEnums and PromptErrorCode events and turns them into one PromptFragment message at a
 * time. Login-failure events also set the "firstLogin" flag in the shared prefs.
 */
package com.belsavia.chutapp.ui.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.belsavia.chutapp.R
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.eventbus.PromptErrorCode
import com.belsavia.chutapp.misc.ActivityLifecycleListener
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.ui.fragments.PromptFragment
import com.belsavia.chutapp.ui.fragments.WelcomeFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WelcomeActivity : AppCompatActivity() {

    private var loginFragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_fragment)
        lifecycle.addObserver(ActivityLifecycleListener("WELCOME"))

        // hide the toolbar and the navigation bar
        findViewById<View>(R.id.includeToolbarSingleFragAct).visibility = View.GONE
        findViewById<View>(R.id.includeNavibarSingleFragAct).visibility = View.GONE
        findViewById<ImageView>(R.id.ivToolbarBackArrow).setOnClickListener {  onBackPressed() }

        // After recreation, the fragment manager has already restored the fragment in this frame,
        // so a new WelcomeFragment is added only when the frame is empty; otherwise two would
        // stack.
        loginFragment = supportFragmentManager
            .findFragmentById(R.id.frameSingleFragmentLayout)

        if (loginFragment == null) {
            loginFragment = WelcomeFragment.newInstance()

            supportFragmentManager.beginTransaction()
                .replace(R.id.frameSingleFragmentLayout, loginFragment!!)
                .commit()
        }
    }

    override fun onStart() {
        super.onStart()
        // EventBus rejects registering a subscriber that is already registered, so the check
        // guards against a repeated onStart.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        // This pairs with the registration in onStart, so no prompt events reach this activity
        // while it is stopped.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * This holds the prompt found by showDialogMessage and is set back to null when a DIALOG_OK
     * event arrives.
     */
    private var dialogMessage: PromptFragment? = null

    /**
     * MAIN thread mode delivers events on the UI thread, where the fragment transactions below
     * must run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkPromptDialog(prompt: PromptEnums) {
        when (prompt) {
            PromptEnums.DIALOG_OK -> dialogMessage = null
            PromptEnums.ACCESS_TOKEN_EXPIRED -> showDialogMessage(getString(R.string.msg_error_access_token_expired))
            PromptEnums.SERVER_NOT_RESPONSE -> showDialogMessage(getString(R.string.msg_error_no_result_code))
            PromptEnums.API_OR_NETWORK_FAILED -> {
                showDialogMessage(getString(R.string.msg_error_login))
                onLoginFailed()
            }
            else -> {}
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkPromptCodeEnums(prompt: PromptErrorCode) {
        // Events with a null code are ignored; otherwise the code is formatted into the
        // invalid-token message.
        prompt.code?.let {
            val message = String.format(getString(R.string.msg_error_access_token_invalid), prompt.code)
            showDialogMessage(message)
            onLoginFailed()
        }
    }

    private fun onLoginFailed() {
        val edit = chutSharedPrefs(this).edit()
        edit.putBoolean("firstLogin", true)
        edit.commit()
    }


    private fun showDialogMessage(message: String) {
        // Looking up by the "PromptFrag" tag keeps at most one prompt; a message that arrives
        // while one is showing is dropped.
        dialogMessage = supportFragmentManager.findFragmentByTag("PromptFrag") as PromptFragment?

        if (dialogMessage == null) {
            supportFragmentManager
                .beginTransaction()
                .addToBackStack("PromptFrag")
                .add(R.id.frameSingleFragmentLayout,
                    PromptFragment.newInstance(false,
                        message,
                        getString(R.string.button_ok),
                        null,
                        PromptEnums.DIALOG_OK, null),
                    "PromptFrag")
                .commit()
            // This runs the add at once, so an event that arrives right after it finds the prompt
            // by its tag and does not add a second one.
            supportFragmentManager.executePendingTransactions()
        }
    }

}// end class WelcomeActivity

/*
 * Hosts the login screen. It sets up the toolbar and bottom navigation and, on first creation
 * only, puts a LoginFragment into frameMychutLogin. It subscribes to the default EventBus from
 * onStart to onStop, so prompt events turn into an OK dialog only while the screen is visible.
 * dialogMessage is shared by showDialogMessage, which sets it, and the DIALOG_OK handler, which
 * clears it.
 */
package com.belsavia.chutapp.ui.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children

import com.belsavia.chutapp.R
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.eventbus.PromptErrorCode
import com.belsavia.chutapp.misc.ActivityLifecycleListener
import com.belsavia.chutapp.misc.NavibarClickListener
import com.belsavia.chutapp.misc.burgerFlipper
import com.belsavia.chutapp.ui.fragments.LoginFragment
import com.belsavia.chutapp.ui.fragments.PromptFragment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MychutLoginActivity : AppCompatActivity() {

    private var dialogMessage: PromptFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mychut_login)

        lifecycle.addObserver(ActivityLifecycleListener("MYCHUT_LOGIN"))

        findViewById<View>(R.id.includeToolbarLoginMychut).findViewById<ImageView>(R.id.ivToolbar).setImageDrawable(getDrawable(R.drawable.toolbar_background_login))

        val toolbarHamburger = findViewById<ImageView>(R.id.ivToolbarHamburger)
        toolbarHamburger.burgerFlipper(this, R.id.frameMychutLoginSettingsOverNavi)

        findViewById<ImageView>(R.id.ivToolbarBackArrow).setOnClickListener { onBackPressed() }

        // Runs only when the container is empty. After recreation the fragment manager has already
        // restored the fragment, and replacing it would lose that state.
        if (supportFragmentManager.findFragmentById(R.id.frameMychutLogin) == null) {
            val sourceScreen = intent.getStringExtra(EXTRA_FROM_SCREEN)
            // Both null and "" fall back to the no-argument factory. Any other value is passed
            // through to the fragment.
            if (sourceScreen.isNullOrEmpty()){
                supportFragmentManager.beginTransaction().replace(R.id.frameMychutLogin, LoginFragment.newInstance()).commit()
            }else{
                supportFragmentManager.beginTransaction().replace(R.id.frameMychutLogin, LoginFragment.newInstance(sourceScreen)).commit()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart can run many times in one instance's life, and EventBus throws if the same
        // subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Listeners are reattached on every resume. Each child of the navigation include gets a
     * NavibarClickListener told that naviBarMyChut is the current item.
     */
    override fun onResume() {
        super.onResume()
        //represent that we are in this screen
        findViewById<View>(R.id.includeNaviLoginMychut).findViewById<ImageView>(R.id.naviBarMyChut)
            .setImageDrawable(getDrawable(R.drawable.navi_mychut_dark))

        (findViewById<View>(R.id.includeNaviLoginMychut) as ConstraintLayout).children.forEach {
            it.setOnClickListener(
                NavibarClickListener(this,
                    R.id.naviBarMyChut
                )
            )
        }
    }

    override fun onStop() {
        super.onStop()
        // The matching unregister keeps the bus from delivering events to a stopped activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkPromptDialog(enum: PromptEnums) {
        when (enum) {
            // DIALOG_OK is the value given to PromptFragment for its OK button. It only drops the
            // reference and shows nothing.
            PromptEnums.DIALOG_OK -> dialogMessage = null
            PromptEnums.ACCESS_TOKEN_EXPIRED -> {
                val message = getString(R.string.msg_error_access_token_expired)
                showDialogMessage(message)
            }
            PromptEnums.SERVER_NOT_RESPONSE -> {
                val message = getString(R.string.msg_error_no_result_code)
                showDialogMessage(message)
            }
            PromptEnums.API_OR_NETWORK_FAILED -> {
                val message = getString(R.string.msg_error_login)
                showDialogMessage(message)
            }
            else -> {
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkPromptCodeEnums(prompt: PromptErrorCode) {
        // A null code is ignored, so no dialog appears.
        prompt.code?.let {
            // The when has only an else branch, so every code gets the token-invalid text. For
            // example, code 401 is formatted into that string.
            val message = when (it.toInt()) {
                else -> String.format(getString(R.string.msg_error_access_token_invalid), prompt.code)
            }
            showDialogMessage(message)
        }
    }

    private fun showDialogMessage(message: String) {
        // Reuses any fragment already tagged "PromptFrag". A new prompt is added only when none
        // exists, so repeated events while one is showing never stack dialogs, and later messages
        // are dropped.
        dialogMessage =
            supportFragmentManager.findFragmentByTag("PromptFrag") as PromptFragment?
        if (dialogMessage == null) {
            // Added over the login fragment in the same container and put on the back stack, so
            // Back removes the prompt first.
            supportFragmentManager.beginTransaction()
                .add(
                    R.id.frameMychutLogin,
                    PromptFragment.newInstance(
                        false, message, getString(R.string.button_ok), null,
                        PromptEnums.DIALOG_OK, null
                    ),
                    "PromptFrag"
                ).addToBackStack("PromptFrag").commit()
            // Forces the commit to run now, so a second event arriving right after will find the
            // tag and not add another prompt.
            supportFragmentManager.executePendingTransactions()
        }
    }

    companion object {
        /**
         * Intent key read in onCreate to pick the LoginFragment factory.
         */
        const val EXTRA_FROM_SCREEN = "extra_from_screen"
    }
}

/*
 * Drives a login screen that checks the typed email and password, then asks an activity-scoped
 * view model for a key pair, a member id, member details, a session token and a push token, and
 * finally sends the combined user info. Results and failures come back in two ways: EventBus
 * events (PromptEnums, PromptErrorCode) handled on the main thread, and LiveData observers set up
 * in onViewCreated. The fragment registers on the bus in onCreate and unregisters either on a
 * passed login or in onDestroy. Login state is also kept in the app's shared preferences under
 * keys such as firstLogin, isLoggedIn, memberId and memberNameFull. Prompts and web pages go into
 * a frame that depends on the host: one frame id for WelcomeActivity and another for any other
 * host.
 */
package com.belsavia.chutapp.ui.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.belsavia.chutapp.ChutApplication
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.TfUpdateUserInfo
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.eventbus.PromptErrorCode
import com.belsavia.chutapp.misc.CharPwTransformer
import com.belsavia.chutapp.misc.toast
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.misc.encrypt
import com.belsavia.chutapp.misc.getUserName
import com.belsavia.chutapp.misc.goToForcedUpdate
import com.belsavia.chutapp.misc.goToMaintenance
import com.belsavia.chutapp.misc.hideKeyboardFragment
import com.belsavia.chutapp.misc.isFullSize
import com.belsavia.chutapp.misc.lowerCase
import com.belsavia.chutapp.misc.md5
import com.belsavia.chutapp.network.NetworkCallsCrossPoint
import com.belsavia.chutapp.ui.activities.MychutActivity
import com.belsavia.chutapp.ui.activities.TopicsActivity
import com.belsavia.chutapp.ui.activities.WelcomeActivity
import com.belsavia.chutapp.viewmodel.ViewModelLogin

import com.google.firebase.iid.FirebaseInstanceId

import java.text.SimpleDateFormat
import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlinx.android.synthetic.main.fragment_login.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LoginFragment : Fragment() {
    /**
     * Guards the LOGIN_PASSED branch, so the preference write and the navigation run only once
     * even if the event is posted again.
     */
    var isLoggedIn = false
    /**
     * Taken from the activity, so the view model is shared with other fragments of that activity
     * and outlives this fragment's view; its LiveData may already hold values from an earlier
     * attempt.
     */
    val viewModel : ViewModelLogin by lazy {
        ViewModelProviders.of(requireActivity()).get(ViewModelLogin::class.java)
    }
    /**
     * Starts true because onViewCreated installs the masking transformer before the toggle is ever
     * tapped.
     */
    var isPasswordHidden = true
    /**
     * Copied from the firstLogin preference in onViewCreated; after a passed login it chooses
     * TopicsActivity (true) or MychutActivity (false).
     */
    var isFirstLoad = true
    /**
     * Reset to true on every login tap and cleared by onLoginFailed; while it is false,
     * updateUserInfo drops the stored full name.
     */
    var isAllowLogin = true
    /**
     * Every PromptEnums event first re-enables the login button and hides the spinner, then
     * branches. Views are reached through the nullable view because the bus is registered in
     * onCreate, so events can arrive when no view exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkAllThePrompts(e : PromptEnums) {
        view?.btnLoginLogin?.isClickable = true
        view?.pbLogin?.visibility = View.GONE
        // Prompt fragments are added to the container of whichever activity hosts this fragment.
        val frameID =
            if (requireActivity() is WelcomeActivity)
                R.id.frameSingleFragmentLayout
            else
                R.id.frameMychutLoginOverNavi

        when(e) {
            // Shows the login card that onViewCreated hid. The greeting stays hidden while
            // firstLogin is still true and appears only after an earlier login or skip has set it
            // to false.
            PromptEnums.GO_TO_ACTIVITY -> {
                view?.cvLogin?.visibility = View.VISIBLE
                view?.pbLogin?.visibility = View.GONE

                if (requireActivity().chutSharedPrefs()
                        .getBoolean("firstLogin", true)) {
                    view?.tvLoginKonnichiGuest?.visibility = View.GONE
                } else {
                    view?.tvLoginKonnichiGuest?.visibility = View.VISIBLE
                }
            }
            PromptEnums.FORCED_UPDATE -> {
                goToForcedUpdate(requireActivity())
            }
            PromptEnums.MAINTENANCE -> {
                goToMaintenance(requireActivity())
            }

            // The message is either the validation errors joined by newlines from the login tap or
            // a default text. It is cleared afterwards, so a later failure that carries no message
            // falls back to the default.
            PromptEnums.LOGIN_FAILED -> {
                requireActivity().supportFragmentManager.beginTransaction()
                    .addToBackStack("a")
                    .add(frameID,
                        PromptFragment.newInstance(
                            false,
                            viewModel.errorLoginMessage.value ?: getString(R.string.error_login_failed_check_email_password),
                            getString(R.string.login_return_to_login),
                            null,
                            null,
                            null),
                        "a").commit()
                view?.btnLoginLogin?.isClickable = true
                view?.pbWaitLogin?.visibility = View.GONE
                viewModel.errorLoginMessage.value = null
            }
            // Clears the stored login state through onLoginFailed before showing the toast.
            PromptEnums.API_OR_NETWORK_FAILED -> {
                onLoginFailed()
                requireActivity().toast("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u30a8\u30e9\u30fc")
                view?.pbWaitLogin?.visibility = View.GONE
            }
            PromptEnums.LOGIN_PASSED -> {

                // Once a CompositeDisposable is disposed, any disposable added to it later is
                // disposed at once, so the view model's pending Rx calls stop here.
                if (!viewModel.compositeDisposable.isDisposed) {
                    viewModel.compositeDisposable.dispose()
                }

                if (!isLoggedIn) {
                    isLoggedIn = true
                    requireActivity().chutSharedPrefs().edit {
                        putBoolean("isLoggedIn", true)
                    }
                    // Unregisters now, so no further prompt events reach the fragment while it
                    // hands over to the next activity.
                    EventBus.getDefault().unregister(this)

                    if (isFirstLoad) {
                        val intent = Intent(requireContext().applicationContext, TopicsActivity::class.java)
                        intent.putExtra("whatsyourname", viewModel.memberName.value)
                        intent.flags
                        // Only when the fragment was built with newInstance(from) is the screen
                        // name forwarded and the task cleared, so the target starts a fresh task.
                        arguments?.getString(EXTRA_FROM_SCREEN)?.let {
                            intent.putExtra("extra_open_screen", it)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(intent)
                        activity?.finish()
                    } else {
                        val intent = Intent(requireContext().applicationContext, MychutActivity::class.java)
                        intent.flags
                        arguments?.getString(EXTRA_FROM_SCREEN)?.let {
                            intent.putExtra("extra_open_screen", it)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(intent)
                        // A task root only needs finishing; otherwise the whole task is removed.
                        if (activity?.isTaskRoot == true) activity?.finish() else activity?.finishAndRemoveTask()
                    }
                }
                view?.pbWaitLogin?.visibility = View.GONE
            }
            else -> {}
        }
    }

    override fun onDestroy() {
        // Checks first, because the LOGIN_PASSED branch may already have unregistered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments

        // Registered before any view exists, which is why the handlers use view? rather than
        // requireView().
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        // The skip link disables itself when tapped to stop a double launch, and is enabled again
        // each time the fragment resumes.
        requireView().tvSkipLogin.isClickable = true
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The card stays hidden and the spinner visible until a GO_TO_ACTIVITY event reveals the
        // card; the maintenance or update check is started on the next line.
        requireView().cvLogin.visibility = View.INVISIBLE
        requireView().tvLoginKonnichiGuest.visibility = View.GONE
        requireView().pbLogin.visibility = View.VISIBLE
        viewModel.checkMaintenanceOrUpdate()
        val sp = requireContext().chutSharedPrefs()
        requireView().tvLoginKonnichiGuest.text = requireContext().getUserName()
        // Saved so that every login tap can restore both fields' foreground, undoing any
        // highlight.
        val originalEtBackground = requireView().etEmailFieldLogin.foreground
        requireView().clLogin.setOnClickListener { hideKeyboardFragment(this) }
        requireView().plLogin.setOnClickListener { hideKeyboardFragment(this) }
        // firstLogin is read with a default of true, so a fresh install gets the first-time
        // layout: the background image shown and the top guideline at 22% of the height.
        isFirstLoad = sp.getBoolean("firstLogin", true)
        if (isFirstLoad) {
            requireView().ivLoginFirstTImeBackground.visibility = View.VISIBLE
            requireView().guidelineLoginTop.setGuidelinePercent(.22f)
            requireView().tvLoginKonnichiGuest.visibility = View.GONE
        }
        var passTransformer : CharPwTransformer?
        passTransformer = CharPwTransformer()
        requireView().etPasswordFieldLogin.transformationMethod = passTransformer
        // A null transformation shows the password as plain text and a new CharPwTransformer masks
        // it again; each switch moves the cursor back to the end of the text and swaps the eye
        // icon.
        requireView().ivLoginShowHidePW.setOnClickListener {
            if (isPasswordHidden) {
                passTransformer = null
                requireView().etPasswordFieldLogin.transformationMethod = passTransformer
                requireView().etPasswordFieldLogin.setSelection(requireView().etPasswordFieldLogin.text.length)
                requireView().ivLoginShowHidePW.setImageDrawable(requireActivity().getDrawable(R.drawable.show_pass))
                isPasswordHidden = !isPasswordHidden
            } else {
                passTransformer = CharPwTransformer()
                requireView().etPasswordFieldLogin.transformationMethod = passTransformer
                requireView().etPasswordFieldLogin.setSelection(requireView().etPasswordFieldLogin.text.length)
                requireView().ivLoginShowHidePW.setImageDrawable(requireActivity().getDrawable(R.drawable.hide_pass))
                isPasswordHidden = !isPasswordHidden
            }
        }

        // Each field gets a watcher that also sees both fields, so the button's look reflects
        // whether both are filled.
        listOf(
            requireView().etPasswordFieldLogin,
            requireView().etEmailFieldLogin
            ).apply {
                forEach {
                    it.addTextChangedListener(CustomTextWatcher(it, this, requireView().btnLoginLogin))
                }
        }

        requireView().btnLoginLogin.setOnClickListener {
            hideKeyboardFragment(this)
            requireView().etEmailFieldLogin.lowerCase()
            listOf(
                requireView().etEmailFieldLogin,
                requireView().etPasswordFieldLogin
            ).forEach {
                it.foreground = originalEtBackground
            }

            listOf(
                requireView().tvLoginEmailError,
                requireView().tvLoginPasswordError
            ).forEach {
                it.text = ""
            }
            // The button stays unclickable until a prompt event or a numeric PromptErrorCode
            // enables it again.
            requireView().btnLoginLogin.isClickable = false
            isAllowLogin = true
            requireView().pbLogin.visibility = View.VISIBLE
            requireView().pbWaitLogin.visibility = View.VISIBLE
            // The password is trimmed; the email is not trimmed, but the field was lowercased just
            // above.
            val password = requireView().etPasswordFieldLogin.text.toString().trim()
            val email = requireView().etEmailFieldLogin.text.toString()
            val errorList = checkErrorLoginInput(email, password)

            // Validation failures go through the bus to checkAllThePrompts, which shows the joined
            // messages and re-enables the button.
            if (errorList.isNotEmpty()) {
                viewModel.errorLoginMessage.value = errorList.joinToString("\n")
                EventBus.getDefault().post(PromptEnums.LOGIN_FAILED)
            } else {
                // The signing value is the md5 of a formatted string built from a constant
                // parameter, the email, the password and the key code. The email sent to getKeys
                // is read again from the lowercased field, so it matches the one that was signed.
                val keymd = md5(getString(
                    R.string.signing_email,
                    ChutApplication.applicationContext.getString(R.string.cross_point_constant_params_normal),
                    email,
                    password,
                    NetworkCallsCrossPoint.Key_CODE))
                viewModel.getKeys(
                    email = requireView().etEmailFieldLogin.text.toString(),
                    password = password,
                    signing = keymd)
            }
        }

        val frameID =
            if (requireActivity() is WelcomeActivity)
                R.id.frameSingleFragmentLayout
            else
                R.id.frameMychutLoginOverNavi

        // Register and forgot-password both replace the host frame with a web view and can be
        // popped back with the back button.
        requireView().btnRegisterNewAcc.setOnClickListener {
            requireActivity().supportFragmentManager
                .beginTransaction()
                .addToBackStack("simpleWebview")
                .replace(
                    frameID,
                    SimpleWebViewFragment.newInstance(requireContext().getString(R.string.url_create_account)),
                    "simpleWebview")
                .commit()
        }
        requireView().tvForgotPassLogin.setOnClickListener {
            requireActivity().supportFragmentManager
                .beginTransaction()
                .addToBackStack("simpleWebview")
                .replace(
                    frameID,
                    SimpleWebViewFragment.newInstance(requireContext().getString(R.string.url_forgot_password)),
                    "simpleWebview")
                .commit()
        }
        requireView().tvSkipLogin.setOnClickListener {
            it.isClickable = false
            // commit = true writes synchronously before the activity finishes. It marks the first
            // launch as done and drops any stored full name, so the user continues as a guest.
            sp.edit(commit = true) {
                putBoolean("firstLogin", false)
                remove("memberNameFull")
            }
            startActivity(Intent(requireContext().applicationContext, TopicsActivity::class.java))
            activity?.finish()
        }

        // First step of the chain: each key pair received asks for the member id.
        viewModel.loginKeyPair.observe(viewLifecycleOwner, Observer {
            viewModel.getMemberId(it.first, it.second)
        })

        // For each member id: store it, request member info and tokens, then fetch the push token.
        // Each of these fills one of the three LiveData that updateUserInfo waits on.
        viewModel.loginMemberId.observe(viewLifecycleOwner, Observer { member ->
            sp.edit(commit = true) {
                putBoolean("firstLogin", false)
                putString("memberId", member)
            }
            viewModel.getMemberInfo(member)
            // The token request carries the member id and the current Unix time in seconds, for
            // example 1234567890123 ms becomes "1234567890"; the resulting string is encrypted
            // before it is sent.
            val tfTokenDataString = getString(
                R.string.get_tokens,
                member,
                (System.currentTimeMillis() / 1000).toString()
            )

            viewModel.getTokens(tfTokenDataString.encrypt())

            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@addOnCompleteListener
                }
                // postValue hands the value to the main thread, where the fcmToken observer below
                // calls updateUserInfo.
                viewModel.fcmToken.postValue(task.result?.token)

                requireActivity().chutSharedPrefs().edit(commit = true) {
                    putString("firebaseUserToken", task.result?.token)
                }
                Log.d("mychutFirebaseToken", "${viewModel.fcmToken.value} or is null")
            }

            // Observers of an earlier member id go first, so each value reaches updateUserInfo once.
            viewModel.memberDeets.removeObservers(viewLifecycleOwner)
            viewModel.sessionToken.removeObservers(viewLifecycleOwner)
            viewModel.fcmToken.removeObservers(viewLifecycleOwner)
            // All three observers call updateUserInfo, which sends only when every value is
            // present, so the last value to arrive triggers the request. LiveData replays a value
            // it already holds to a new observer, so values left from an earlier attempt fire at
            // once.
            viewModel.memberDeets.observe(viewLifecycleOwner, Observer {
                requireActivity().chutSharedPrefs().edit(commit = true) {
                    putString("memberNameFull", it.name)
                }
                updateUserInfo()
            })

            viewModel.sessionToken.observe(viewLifecycleOwner, Observer {
                requireActivity().chutSharedPrefs().edit(commit = true) {
                    putString("sessionToken", it)
                }
               updateUserInfo()
            })

            viewModel.fcmToken.observe(viewLifecycleOwner, Observer {
                updateUserInfo()
            })
        })
    }
    /**
     * Reacts only when the code is non-null and parses as an Int; a null code does nothing, and a
     * non-numeric code makes toInt throw NumberFormatException.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkPromptCodeEnums(prompt: PromptErrorCode) {
        prompt.code?.toInt()?.also {
            view?.btnLoginLogin?.isClickable = true
            view?.pbLogin?.visibility = View.GONE
            view?.pbWaitLogin?.visibility = View.GONE
            onLoginFailed()
        }
    }
    /**
     * Commits synchronously. memberId is set to an empty string rather than removed, so anything
     * reading it gets "" instead of its own default.
     */
    private fun onLoginFailed() {
        isAllowLogin = false
        requireContext().chutSharedPrefs().edit(commit = true) {
            putBoolean("isLoggedIn", false)
            putString("memberId", "")
            remove("memberNameFull")
        }
    }

    /**
     * Each of the three observers in onViewCreated can call this; it sends once memberDeets,
     * sessionToken and fcmToken are all non-null.
     */
    fun updateUserInfo() {
        if (!isAllowLogin) {
            requireActivity().chutSharedPrefs().edit().remove("memberNameFull").apply()
        }
        if (viewModel.memberDeets.value != null && viewModel.sessionToken.value != null && viewModel.fcmToken.value != null)  {
            val tfUpdateUserInfo = TfUpdateUserInfo(
                accessToken = viewModel.sessionToken.value!!,
                fcmToken = viewModel.fcmToken.value!!,
                birthMonth = viewModel.memberDeets.value!!.getBirthMonth(),
                becameMemberDate = SimpleDateFormat("yyyy/MM/dd").parse(viewModel.memberDeets.value!!.admissionDateTime),
                firstPurchaseDate = viewModel.memberDeets.value!!.firstPurchase,
                memberRankId = viewModel.memberDeets.value!!.currentRankId,
                barcodeNumber = viewModel.memberDeets.value!!.barcodeNumber)
            // The request carries the encrypted form of the combined data; the plain fields are
            // not sent.
            viewModel.putNewUserInfo(tfUpdateUserInfo.encryptedString)
            Log.d("loginFirebaseToken", "${viewModel.fcmToken.value} is null?")
        }
    }

    private fun checkErrorLoginInput(email: String, password: String): List<String> {
        val result = mutableListOf<Int> ()
        if (email.isBlank() || password.isBlank()) {
            result.add(R.string.login_failed_api)
        } else {
            when {
                // Kotlin's matches tests the whole string, so each pattern must cover the entire
                // email.
                email.matches(REG_NOT_CONTAIN_AT_SIGN.toRegex()) -> {
                    result.add(R.string.error_email_not_contain_at_sign)
                }
                email.matches(REG_EMAIL_FORMAT_INVALID.toRegex()) -> {
                    result.add(R.string.error_email_format_invalid)
                }
                !email.matches(REG_VALID_EMAIL.toRegex()) -> {
                    result.add(R.string.error_login_failed_check_email_password)
                }
            }

            if (password.any { it.isFullSize() }) {
                result.add(R.string.error_password_contains_full_size)
            }
            if (password.length < 6) {
                result.add(R.string.error_password_shorter_than_6_chars)
            }
        }
        return result.map { getString(it) }
    }

    private fun loginChecksOut(password: String, email: String): Boolean {
        val emailPattern : Pattern = Pattern.compile(
            REG_VALID_EMAIL
        )
        val emailMatcher: Matcher = emailPattern.matcher(email)
        val hasMatchEmail = emailMatcher.find()

        val passwordPattern: Pattern = Pattern.compile(
            "[A-Za-z0-9!\"#$%&'()*+,\\-./:;<>=?@\\[\\]{}\\\\^_`~]{6,30}")

        val passwordMatcher: Matcher = passwordPattern.matcher(password)
        val hasMatchPassword = passwordMatcher.find()

        return when {
            !hasMatchEmail && !hasMatchPassword -> {
                false
            }
            !hasMatchEmail -> {
                false
            }
            password.length < 6 -> {
                false
            }
            !hasMatchPassword -> {
                false
            }
            else -> {
                true
            }
        }
    }
    /**
     * newInstance(from) stores the screen name that the LOGIN_PASSED branch forwards to the next
     * activity.
     */
    companion object {
        @JvmStatic
        fun newInstance() = LoginFragment()
        @JvmStatic
        fun newInstance(from: String) =
            LoginFragment().apply {
                arguments = bundleOf(EXTRA_FROM_SCREEN to from)
            }
        private const val EXTRA_FROM_SCREEN = "extra_from_screen"
        private const val REG_EMAIL_FORMAT_INVALID = "[A-Z0-9a-z._%+-]+@[^.]*"
        /**
         * Matches a non-empty string in which no character is @.
         */
        private const val REG_NOT_CONTAIN_AT_SIGN = "^((?!@).)+\$"
        private const val REG_VALID_EMAIL = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,10}"
    }

    /**
     * Recolors its own field's icon from that field's text, and styles the button by whether every
     * field in list has text. The icon set is chosen by view id: the password field gets the lock
     * icons and any other field gets the person icons.
     */
    class CustomTextWatcher(private val tv: TextView, val list: List<TextView>, private val button: Button) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            return
        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            return
        }
        override fun afterTextChanged(s: Editable?) {
            val context : Context = tv.context
            val etDrawBlue : Int
            val etDrawGrey : Int
            if (tv.id == R.id.etPasswordFieldLogin) {
                etDrawBlue = R.drawable.ic_login_lock_blue
                etDrawGrey = R.drawable.ic_login_lock_grey
            } else {
                etDrawBlue = R.drawable.ic_login_person_blue
                etDrawGrey = R.drawable.ic_login_person_grey
            }

            if (tv.text.isNotEmpty()) {
                tv.setCompoundDrawablesRelativeWithIntrinsicBounds(etDrawBlue, 0, 0, 0)
            } else {
                tv.setCompoundDrawablesRelativeWithIntrinsicBounds(etDrawGrey, 0, 0, 0)
            }

            // This changes only the button's background and text color; clicks are still handled
            // by the listener set in onViewCreated whether or not the fields are filled.
            if (list.all { !it.text.isNullOrEmpty() }) {
                button.background = context.getDrawable(R.drawable.button_login_ready)
                button.setTextColor(context.getColor(R.color.chutWhite))
            } else {
                button.background = context.getDrawable(R.drawable.button_login_waiting)
                button.setTextColor(context.getColor(R.color.chutRed))
            }
        }
    }
}

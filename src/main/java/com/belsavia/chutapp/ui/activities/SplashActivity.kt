package com.belsavia.chutapp.ui.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.ValueCallback
import androidx.appcompat.app.AppCompatActivity
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.TfSimpleResult
import com.belsavia.chutapp.data.TfTokens
import com.belsavia.chutapp.enums.MyChutTabs
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.misc.decrypt
import com.belsavia.chutapp.misc.encrypt
import com.belsavia.chutapp.misc.goToForcedUpdate
import com.belsavia.chutapp.misc.goToMaintenance
import com.belsavia.chutapp.network.NetworkCallsTf
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

/*
    onStart:
        Attempt to retrieve a Firebase token for this user's device.
        When there is a successful token retrieval, do the following:
            1) Store the Firebase token in a SharedPref file.
            2) Notify tokenCheck.
        On failure, go straight to tokenCheck.

    tokenCheck:
        Check the file, seeing if logged in exists as true and the memberId exists:
            If TRUE, then we check for the access token (handleLoggedIn)
            If FALSE, handleNotLogin.

    handleNotLogin:
        Encrypt the Firebase token, put it in server.
        Depending on the result code, go to the Activity waiting in intent,
        the forced update or the maintenance screen.

    handleLoggedIn:
        Encrypt the memberId + current time, check with server to get the user's access token.
        If complete successfully, save the token to SharedPrefs and put the Firebase token in server.
*/

class SplashActivity : AppCompatActivity() {

    /**
     * Defaults to TopicsActivity in onCreate; every navigation path below starts whatever this
     * holds.
     */
    lateinit var theIntent: Intent
    private val networkCaller = NetworkCallsTf
    private var firebaseToken: String? = null

    private val compositeDisposable = CompositeDisposable()

    /** Intent holds the values of which kind of activity to start.  */
    @SuppressLint("ApplySharedPref")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        theIntent = Intent(this, TopicsActivity::class.java)

        // Reset on every launch, so notice_seen is true only when this launch carried the extra
        // below.
        chutSharedPrefs(this).edit().putBoolean("notice_seen", false).apply()

        // Launches with this extra open MychutActivity at position 2 instead of the topics screen.
        if (intent.getBooleanExtra("arewegoingtochuttoday", false)) {
            chutSharedPrefs(this).edit().putBoolean("notice_seen", true).apply()

            theIntent = Intent(applicationContext, MychutActivity::class.java)
                .putExtra("position", MyChutTabs.SALON.position)
        }
    }

    /**
     * Retrieve the Firebase token of this device, then check the login state.
     */
    override fun onStart() {
        super.onStart()

        // On failure firebaseToken stays null and tokenCheck still runs, so navigation never waits
        // on a token.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener {
            if (!it.isSuccessful) {
                tokenCheck()
                return@addOnCompleteListener
            }
            firebaseToken = it.result?.token

            // commit() writes synchronously, so the token is stored before tokenCheck reads the
            // same prefs. A blank token is not written, so the fallback below still finds the old one.
            if (!firebaseToken.isNullOrBlank()) chutSharedPrefs(this)
                .edit()
                .putString("firebaseUserToken", it.result?.token)
                .commit()

            Log.d("splashFirebaseToken", "$firebaseToken  is null?")

            // A blank fresh token falls back to whatever token is already in prefs.
            if (firebaseToken.isNullOrBlank()) {
                // Fall back to the stored token.
                firebaseToken = chutSharedPrefs(this).getString("firebaseUserToken", null)
            }

            tokenCheck()
        }

    }

    override fun onStop() {
        super.onStop()
        // Cookies are cleared on every stop unless the user is logged in.
        if (!chutSharedPrefs(this).getBoolean("isLoggedIn",false)) {
            CookieManager.getInstance().removeAllCookies(ValueCallback<Boolean> { })
        }
    }


    private fun tokenCheck() {
        // Only a non-blank token is written, so a missing one never overwrites a stored one.
        if (!firebaseToken.isNullOrBlank()) {
            chutSharedPrefs(this).edit().putString("firebaseUserToken", firebaseToken)
                .commit()
        }

        val isLoggedIn = chutSharedPrefs(this).getBoolean("isLoggedIn",false)
        val memberIdExists = chutSharedPrefs(this).getString("memberId", null) != null

        // A true isLoggedIn flag without a stored memberId is still treated as not logged in.
        val successful_login = isLoggedIn and memberIdExists

        if (!successful_login) {
            handleNotLogin()
        } else {
            handleLoggedIn()
        }
    }

    private fun handleNotLogin() {
        val source = getString(R.string.put_general_fire_token, firebaseToken)
        val encryptedString = encrypt(source)

        // observeOn(io) runs the callbacks below off the main thread, and startActivity is called
        // from there.
        networkCaller.putGeneralFireToken(encryptedString)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({ response: String? ->

                if (response.isNullOrBlank()) {
                    // A null or blank reply still opens theIntent immediately.
                    startActivity(theIntent)
                    return@subscribe
                }

                val result = networkCaller.gson.fromJson(decrypt(response), TfSimpleResult::class.java)

                // 0 opens theIntent at once, 1 and 4 after a one-second wait, 2 and 3 leave the
                // normal flow, and any other code starts nothing.
                when (result.resultCode) {
                    0 -> startActivity(theIntent)
                    1 -> splashWait()
                    2 -> goToForcedUpdate(this@SplashActivity)
                    3 -> goToMaintenance(this@SplashActivity)
                    4 -> splashWait()
                    else -> { }
                }
            }, {
                // A failed request still reaches theIntent, after the one-second wait.
                splashWait()
            }, {} )
            .addTo(compositeDisposable)
    }

    private fun handleLoggedIn() {
        // Current time in whole seconds, e.g. 12345 ms becomes "12". tokenCheck has already
        // confirmed memberId exists, so the "" default is not expected here.
        val source = getString(R.string.get_tokens,
            chutSharedPrefs(this).getString("memberId", ""),
            (System.currentTimeMillis() / 1000).toString())
        val encryptedString = encrypt(source)

        networkCaller.getTokens(encryptedString)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({ response: String? ->
                if (response.isNullOrBlank()) {
                    startActivity(theIntent)
                    return@subscribe
                }

                val result = networkCaller.gson.fromJson(decrypt(response),
                    TfTokens::class.java)

                when (result.resultCode) {
                    // The access token is committed before it is sent with the Firebase token.
                    0 -> {
                        // As soon as we have tokens, we first store it sessionToken.
                        // Then, we'll do our calls to the server.
                        chutSharedPrefs(this).edit()
                            .putString("sessionToken", result.accessToken)
                            .commit()

                        networkCaller
                            .putLoggedInFireToken(encrypt(getString(R.string.put_logged_in_fire_token,
                                    result.accessToken,
                                    firebaseToken)))
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribe(
                                { secondResponse: String? ->
                                    if (secondResponse.isNullOrBlank()) {
                                        startActivity(theIntent)
                                        return@subscribe
                                    }

                                    val secondResult = networkCaller.gson
                                        .fromJson(decrypt(secondResponse),
                                            TfSimpleResult::class.java)

                                    if (secondResult.resultCode != 0) {
                                        splashWait(); return@subscribe
                                    } else {
                                        splashWait()
                                    }

                                },
                                { error ->
                                    error.printStackTrace()
                                    // A failure here opens theIntent at once, without the wait.
                                    startActivity(theIntent)
                                },
                                {})
                            .addTo(compositeDisposable)

                    }
                    1 -> splashWait()
                    2 -> goToForcedUpdate(this@SplashActivity)
                    3 -> goToMaintenance(this@SplashActivity)
                    4 -> splashWait()
                    else -> { }
                }
            }, {
                splashWait()
            }, {} )
            .addTo(compositeDisposable)
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.dispose()
    }

    /**
     * Every route of this screen ends in startActivity; the splash then finishes, so it is not
     * left under the screen it opened and Back there never comes back to it.
     */
    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        finish()
    }

    /**
     * Each call starts a new thread. startActivity sits in finally, so it still runs if the sleep
     * is interrupted.
     */
    fun splashWait() =
        object : Thread() {
            override fun run() {
                try {
                    sleep((1000))
                } catch (e: Throwable) {
                    e.printStackTrace()
                } finally {
                    startActivity(theIntent)
                }
            }
        }.start()

}// end class SplashActivity

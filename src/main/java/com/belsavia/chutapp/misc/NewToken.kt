package com.belsavia.chutapp.misc

import androidx.fragment.app.FragmentActivity

import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.TfTokens
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.eventbus.PromptErrorCode
import com.belsavia.chutapp.network.NetworkCallsTf

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

/**
 * Asks Tf for a fresh access token for the stored memberId, stores it as "sessionToken" and hands the
 * raw token to onToken on the main thread. With showError, a failure is posted on the EventBus (forced
 * update, maintenance, expired token, error code or network failure); without it a failure is silent.
 */
fun getNewToken(activity: FragmentActivity, onToken: (String) -> Unit, showError: Boolean) {
    val tokenJson = activity.getString(R.string.get_tokens,
        chutSharedPrefs(activity).getString("memberId", ""),
        (System.currentTimeMillis() / 1000).toString())
    NetworkCallsTf.getTokens(encrypt(tokenJson))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            val tokens = TfTokens.getFromEncryptedString(it)
            when {
                tokens.resultCode == 0 -> {
                    chutSharedPrefs(activity).edit().putString("sessionToken", tokens.accessToken).commit()
                    onToken(tokens.accessToken)
                }
                !showError -> {}
                tokens.resultCode == 2 -> EventBus.getDefault().post(PromptEnums.FORCED_UPDATE)
                tokens.resultCode == 3 -> EventBus.getDefault().post(PromptEnums.MAINTENANCE)
                tokens.resultCode == 4 -> EventBus.getDefault().post(PromptEnums.ACCESS_TOKEN_EXPIRED)
                else -> EventBus.getDefault().post(PromptErrorCode(tokens.errCode))
            }
        }, {
            it.printStackTrace()
            if (showError) EventBus.getDefault().post(PromptEnums.API_OR_NETWORK_FAILED)
        })
}

/*
 * Runs the login sequence over the network: a maintenance/update check, a login key pair from
 * email and password, a member id from those keys, member details from that id, a session token,
 * and finally an upload of user info. Each step either posts its result to a LiveData, whose value
 * is the input of the next step (key pair to getMemberId, member id to getMemberInfo), or posts a
 * PromptEnums or PromptErrorCode event on the default EventBus. Every request goes through
 * backgroundExecution with the one shared compositeDisposable, which is disposed in onCleared and
 * after a successful putNewUserInfo.
 */
package com.belsavia.chutapp.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.belsavia.chutapp.ChutApplication
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.TfSimpleResult
import com.belsavia.chutapp.data.TfTokens
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.eventbus.PromptErrorCode
import com.belsavia.chutapp.misc.backgroundExecution
import com.belsavia.chutapp.misc.decrypt
import com.belsavia.chutapp.misc.md5
import com.belsavia.chutapp.network.NetworkCallsCrossPoint
import com.belsavia.chutapp.network.NetworkCallsTf
import com.belsavia.chutapp.network.response.MemberDetails

import io.reactivex.disposables.CompositeDisposable

import java.net.URLEncoder

import org.greenrobot.eventbus.EventBus

class ViewModelLogin : ViewModel() {

    /**
     * Created lazily and handed to every backgroundExecution call, so one dispose cancels them
     * all; once an RxJava CompositeDisposable is disposed, anything added to it later is disposed
     * at once.
     */
    val compositeDisposable by lazy { CompositeDisposable() }

    /* LiveData */
    val loginKeyPair = MutableLiveData<Pair<String, String>>()
    val loginMemberId = MutableLiveData<String>()
    val memberName = MutableLiveData<String>()
    val memberDeets = MutableLiveData<MemberDetails>()
    val sessionToken = MutableLiveData<String>()
    val fcmToken = MutableLiveData<String>()
    val errorLoginMessage = MutableLiveData<String>()

    override fun onCleared() =
        super.onCleared().also {
            if (!compositeDisposable.isDisposed) compositeDisposable.dispose()
        }

    /**
     * Result code 2 posts FORCED_UPDATE and 3 posts MAINTENANCE. Codes 0, 1, any other code and
     * any error all post GO_TO_ACTIVITY, so a failed check still lets the flow continue.
     */
    fun checkMaintenanceOrUpdate() = backgroundExecution(NetworkCallsTf.checkMaintenanceOrUpdate(),
        compositeDisposable,
        onSuccess = { },
        onNext = {
            val resultCode = NetworkCallsTf.gson.fromJson(it.decrypt(), TfSimpleResult::class.java).resultCode
            when(resultCode) {
                0 -> EventBus.getDefault().post(PromptEnums.GO_TO_ACTIVITY)
                1 -> EventBus.getDefault().post(PromptEnums.GO_TO_ACTIVITY)
                2 -> EventBus.getDefault().post(PromptEnums.FORCED_UPDATE)
                3 -> EventBus.getDefault().post(PromptEnums.MAINTENANCE)
                else -> EventBus.getDefault().post(PromptEnums.GO_TO_ACTIVITY)
            }
        },
        onError = {
            EventBus.getDefault().post(PromptEnums.GO_TO_ACTIVITY)
            it.printStackTrace()
        })

    fun getKeys(email: String,
                password: String,
                signing: String) = backgroundExecution(NetworkCallsCrossPoint.getLoginKeys(
                    URLEncoder.encode(email, "UTF-8"), URLEncoder.encode(password, "UTF-8"), signing),
        compositeDisposable,
        onSuccess = { },
        onNext = {
            if (it.response?.statusResult?.statusCode == "success") this.loginKeyPair.postValue(Pair(it.response!!.keys!!.key1,
                it.response!!.keys!!.key2))
            else EventBus.getDefault().post(PromptEnums.LOGIN_FAILED)
        },
        onError = {
            it.printStackTrace()
            EventBus.getDefault().post(PromptEnums.API_OR_NETWORK_FAILED)
        })

    fun getMemberId(key1: String,
                    key2: String) {

        // The signed text is the constant params string, then "&appLoginKey1=" plus key1,
        // "&appLoginKey2=" plus key2, then Key_CODE, all passed to md5. For keys "k1" and "k2" it
        // is params + "&appLoginKey1=k1&appLoginKey2=k2" + Key_CODE. The keys are not URL-encoded
        // here.
        val signing = md5("${ChutApplication.applicationContext.getString(R.string.cross_point_constant_params_normal)}" +
                "&appLoginKey1=$key1" +
                "&appLoginKey2=$key2${NetworkCallsCrossPoint.Key_CODE}")

        backgroundExecution(NetworkCallsCrossPoint.getMemberId(key1, key2, signing),
            compositeDisposable,
            onSuccess = { },
            onNext = {
                if (it.response?.successResult?.statusCode == "success") this.loginMemberId.postValue(it.response!!.memberIdInfo!!.memberId)
                else EventBus.getDefault().post(PromptEnums.LOGIN_FAILED)
            },
            onError = {
                it.printStackTrace()
                EventBus.getDefault().post(PromptEnums.API_OR_NETWORK_FAILED)
            })
    }

    fun getMemberInfo(memberId: String) {
        // Same signing pattern as getMemberId, with "&memberId=" and the id between the constant
        // params and Key_CODE.
        val signing = md5("${ChutApplication.applicationContext.getString(R.string.cross_point_constant_params_normal)}" +
                "&memberId=${memberId}${NetworkCallsCrossPoint.Key_CODE}")

        backgroundExecution(NetworkCallsCrossPoint.getMemberInfo(memberId, signing),
            compositeDisposable,
            onSuccess = { },
            onNext = {
                if (it.response?.successResult?.statusCode == "success") {
                    // The name and the whole details object go to two separate LiveData, so an
                    // observer of either one gets its own update.
                    memberName.postValue(it.response!!.memberDetails!!.name)
                    memberDeets.postValue(it.response!!.memberDetails)
                } else EventBus.getDefault().post(PromptEnums.LOGIN_FAILED)
            },
            onError = {
                EventBus.getDefault().post(PromptEnums.API_OR_NETWORK_FAILED)
            })
    }

    /**
     * A blank response posts SERVER_NOT_RESPONSE. Result code 1 posts the server's errCode wrapped
     * in PromptErrorCode. A code outside 0 to 4 posts nothing and leaves sessionToken unchanged.
     */
    fun getTokens(encodedString: String): Unit = backgroundExecution(NetworkCallsTf.getTokens(encodedString),
        compositeDisposable,
        onSuccess = {},
        onNext = {
            if (it.isNotBlank()) {
                val accessToken = TfTokens.getFromEncryptedString(it)
                when (accessToken.resultCode) {
                    0 -> {
                        this.sessionToken.postValue(accessToken.accessToken)
                    }
                    1 -> {
                        EventBus.getDefault().post(PromptErrorCode(accessToken.errCode))
                    }
                    2 -> {
                        EventBus.getDefault().post(PromptEnums.FORCED_UPDATE)
                    }
                    3 -> {
                        EventBus.getDefault().post(PromptEnums.MAINTENANCE)
                    }
                    4 -> {
                        EventBus.getDefault().post(PromptEnums.ACCESS_TOKEN_EXPIRED)
                    }
                }
            } else EventBus.getDefault().post(PromptEnums.SERVER_NOT_RESPONSE)
        },
        onError = {
            it.printStackTrace()
            EventBus.getDefault().post(PromptEnums.API_OR_NETWORK_FAILED)
        })

    fun putNewUserInfo(encodedString: String) = backgroundExecution(NetworkCallsTf.putEntireUserInfo(encodedString),
        compositeDisposable,
        onSuccess = { },
        onNext = {
            if (it.isNotBlank()) {
                val resultCode = NetworkCallsTf.gson.fromJson(it.decrypt(), TfSimpleResult::class.java).resultCode
                when (resultCode) {
                    0 -> {
                        EventBus.getDefault().post(PromptEnums.LOGIN_PASSED)
                        // Disposing here cancels any requests still running once login has passed,
                        // and any request added to the composite afterwards is disposed at once.
                        if (!compositeDisposable.isDisposed) compositeDisposable.dispose()
                    }
                    2 -> EventBus.getDefault().post(PromptEnums.FORCED_UPDATE)
                    3 -> EventBus.getDefault().post(PromptEnums.MAINTENANCE)
                    else -> EventBus.getDefault().post(PromptEnums.API_OR_NETWORK_FAILED)
                }
            } else EventBus.getDefault().post(PromptEnums.API_OR_NETWORK_FAILED)
        },
        onError = {
            it.printStackTrace()
            EventBus.getDefault().post(PromptEnums.API_OR_NETWORK_FAILED)
        })

}

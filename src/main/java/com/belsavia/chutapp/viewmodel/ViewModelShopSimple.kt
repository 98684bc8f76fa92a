/*
 * Loads the shops from one backend, then the followed shops from the tf platform, and publishes
 * into listAllShops the followed shops whose names match a public shop. getShopList posts a show
 * event and calls getFollowShopList only on an OK, successful reply, so the prompt stays shown
 * across both requests; the failure paths post the hide event. Both requests are passed
 * compositeDisposable, which onCleared disposes.
 */
package com.belsavia.chutapp.viewmodel

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.belsavia.chutapp.data.ChutShop
import com.belsavia.chutapp.data.TfFollowShop
import com.belsavia.chutapp.data.TfFollowShopDetail
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.misc.backgroundExecution
import com.belsavia.chutapp.network.NetworkCallsAWC
import com.belsavia.chutapp.network.NetworkCallsTf

import io.reactivex.disposables.CompositeDisposable

import org.greenrobot.eventbus.EventBus

class ViewModelShopSimple : ViewModel(), LifecycleObserver {
    private val compositeDisposable by lazy { CompositeDisposable() }

    private val calls = NetworkCallsAWC

    /*
    Followed shops that are also among the shops with status 1
     */
    val listAllShops = MutableLiveData<List<TfFollowShopDetail>>().apply {
        this.value = ArrayList()
    }

    /*
    Get all the shops in the app
     */
    fun getShopList() {
        EventBus.getDefault().post(PromptEnums.SHOW_SOME_VIEW)
        backgroundExecution(calls.getAllShops(), compositeDisposable, {}, {
            if (it.status == "OK" && it.success == true) {
                // A null data list becomes an empty list, so the follow list still loads and then
                // matches nothing.
                val publicShops = it.data?.filter { it.statusId == ChutShop.PUBLIC }?.toMutableList() ?: mutableListOf()
                getFollowShopList(publicShops)
            } else EventBus.getDefault().post(PromptEnums.HIDE_SOME_VIEW)
        }, {
            EventBus.getDefault().post(PromptEnums.HIDE_SOME_VIEW)
        })
    }

    /*
    Get the shops on tf platform
     */
    private fun getFollowShopList(publicStores: List<ChutShop>) {
        backgroundExecution(NetworkCallsTf.getFollowShopList(), compositeDisposable, {
            EventBus.getDefault().post(PromptEnums.HIDE_SOME_VIEW)
        }, {
            // A blank body, or a decoded result whose code is not OK, leaves listAllShops at its
            // previous value.
            if (it.isNotBlank()) {
                val fromEncryptedString = TfFollowShop.getFromEncryptedString(it)
                if (fromEncryptedString.isResultCodeOk()) {
                    val names = publicStores.map { it.name }
                    // Matching is by exact name: public names [A, B] and followed [B, C] give [B].
                    listAllShops.postValue(fromEncryptedString.followShops?.filter { names.contains(it.name) }
                        ?: emptyList())
                }
            }
        }, {
            EventBus.getDefault().post(PromptEnums.HIDE_SOME_VIEW)
        })
    }

    override fun onCleared() {
        super.onCleared()
        compositeDisposable.dispose()
    }
}

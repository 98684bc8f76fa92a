/*
 * Holds shop and followed-shop state for the UI as LiveData, filled by background network calls
 * and one Realm query. getAllShops fetches every shop, keeps the public ones, and from the same
 * response derives the area list and the shops grouped by area. getFollowShopList decodes the
 * followed-shop reply, posts it and stores copied items as a baseline, so isFollowUpdated can
 * later tell whether the live list differs. Follow and unfollow run the caller's callback only
 * when the decoded result code is 0. Most paths end by posting an EventBus prompt so views can
 * hide a loader or become clickable again, and onCleared cancels pending requests and closes the
 * Realm opened at construction.
 */
package com.belsavia.chutapp.viewmodel

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsavia.chutapp.data.ChutShop
import com.belsavia.chutapp.data.FollowingShop
import com.belsavia.chutapp.data.TfFollowShop
import com.belsavia.chutapp.data.TfFollowShopDetail
import com.belsavia.chutapp.data.TfFollowWithIDs
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.misc.backgroundExecution
import com.belsavia.chutapp.network.NetworkCallsAWC
import com.belsavia.chutapp.network.NetworkCallsTf
import com.belsavia.chutapp.network.response.ShopListResponse
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import org.greenrobot.eventbus.EventBus

class ViewModelShop : ViewModel(), LifecycleObserver {
    /**
     * Every subscription started through backgroundExecution is added here, so onCleared can
     * cancel all of them at once.
     */
    private val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }
    private val calls = NetworkCallsAWC
    /**
     * Opened when the view model is created; getFollowingShopIds queries it and onCleared closes
     * it.
     */
    val realm : Realm = Realm.getDefaultInstance()
    val listAllShops = MutableLiveData<MutableList<ChutShop>>().apply{ value = mutableListOf() }
    val listAllAreas = MutableLiveData<MutableList<Pair<Int?, String?>>>().apply { value = mutableListOf() }
    val listShopsByArea =
        MutableLiveData<MutableList<Pair<Int?, List<ChutShop>>>>().apply { value = mutableListOf() }
    val listFollowingShopIds = MutableLiveData<MutableList<String?>>().apply { value = mutableListOf() }
    val listFollowShop = MutableLiveData<MutableList<TfFollowShopDetail>?>().apply { value = mutableListOf() }
    /**
     * Baseline for isFollowUpdated. It is replaced on each successful follow-list reply that
     * carries shops, using copy() of every item.
     */
    private var oldListFollowShop = listOf<TfFollowShopDetail>()

    /**
     * get and parse list shops if success
     */
    fun getAllShops() {
        // A failure, an error or a reply that is not OK posts HIDE_SOME_VIEW; a good reply updates
        // the LiveData lists instead.
        calls.getAllShops().backgroundExecution(compositeDisposable,
            doOnFailure = {
                EventBus.getDefault().post(PromptEnums.HIDE_SOME_VIEW)
            },
            onSuccessAction = {
                if (it.status == "OK" && it.success == true && it.data != null) {
                    // only shops with status 1 are listed
                    val listShop: MutableList<ChutShop>? = it.data?.filter {
                        it.statusId == ChutShop.PUBLIC
                    }?.toMutableList()
                    // A reply without data takes the else branch, so observers of listAllShops
                    // never receive null from here.
                    listAllShops.postValue(listShop)

                    // divide area and shop
                    parseToAreaAndShop(it)
                } else {
                    EventBus.getDefault().post(PromptEnums.HIDE_SOME_VIEW)
                }
            },
            errorAction = {
                it.printStackTrace()
                EventBus.getDefault().post(PromptEnums.HIDE_SOME_VIEW)
            })
    }

    /**
     * use shop.tags
     * be aware with postValue don't execute get few times in the same time
     */
    private fun parseToAreaAndShop(it: ShopListResponse) {
        // The area of each public shop is its first tag, so every public shop is expected to have
        // at least one tag. Example: tags (2,"North"), (1,"South"), (2,"North") give [(1,"South"),
        // (2,"North")] after sorting by level and removing equal pairs.
        val listArea: MutableList<Pair<Int?, String?>> = it.data!!.filter {
            it.statusId == ChutShop.PUBLIC
        }.map {
            it.tags!![0].displayLevel to it.tags!![0].name
        }.sortedBy { it.first }.distinct().toMutableList()
        listAllAreas.postValue(listArea)

        // This local map shadows the LiveData property, which is why this.listShopsByArea is used
        // below. mutableMapOf keeps first-seen key order, so groups follow the order of the data,
        // not the level order of the area list.
        val listShopsByArea = mutableMapOf<Int?, MutableList<ChutShop>>()
        val listShop : MutableList<ChutShop> = mutableListOf()
        // Like the area list, grouping takes only the shops with status 1.
        for (i in 0 until it.data!!.size) {
            if (it.data!![i].statusId == ChutShop.PUBLIC) listShop.add(it.data!![i])
        }
        listShop.forEach {
            listShopsByArea.getOrPut(it.tags!![0].displayLevel) {
                mutableListOf()
            }.add(it)
        }
        listShopsByArea.toList().toMutableList<Pair<Int?, List<ChutShop>>>().also {
            this.listShopsByArea.postValue(it)
        }
    }

    /**
     * get follow shop from DB
     */
    fun getFollowingShopIds() {
        // Reads synchronously and assigns value directly, so it must run on the main thread, where
        // the Realm instance and LiveData setValue are usable.
        val listShop = realm.where(FollowingShop::class.java).findAll()
        val listFollow = mutableListOf<String?>()
        listFollow.addAll(listShop.map {
            it.shopId
        })
        listFollowingShopIds.value = listFollow
    }

    /**
     * get followed shop if success
     */
    fun getFollowShopList(encodedString: String? = null) {
        NetworkCallsTf.getFollowShopList(encodedString).backgroundExecution(compositeDisposable,
            doOnFailure = {
            EventBus.getDefault().post(PromptEnums.HIDE_SOME_VIEW) },
            onSuccessAction = {
                if (it.isNotBlank()) {
                // A blank reply skips parsing and leaves both the list and the baseline unchanged,
                // but the view is still hidden.
                val response = TfFollowShop.getFromEncryptedString(it)
                if (response.resultCode == 0) {
                    response.followShops?.let { followShops ->
                        oldListFollowShop = followShops.map {
                            it.copy()
                        }
                    }

                    // When followShops is null the list becomes null while the baseline keeps its
                    // earlier contents, so isFollowUpdated then reports a change.
                    listFollowShop.postValue(response.followShops?.toMutableList())
                } }
                EventBus.getDefault().post(PromptEnums.HIDE_SOME_VIEW)
            },
            errorAction = {
                EventBus.getDefault().post(PromptEnums.HIDE_SOME_VIEW)
            })
    }

    /**
     * follow shop and do callback if success
     */
    fun followShopWithIds(encodeString: String, followShopCallback : () -> Unit) {
        // doOnFailure is empty here, so only the success and error paths post
        // RESET_CLICKABLE_SOME_VIEW.
        NetworkCallsTf.followShopWithIds(encodeString).backgroundExecution(compositeDisposable,
            doOnFailure = {
            },
            onSuccessAction = {
                if (it.isNotBlank()) {
                    val response = TfFollowWithIDs.getFromEncryptedString(it)
                    if (response.result_code == 0) {
                        followShopCallback()
                    }
                }
                EventBus.getDefault().post(PromptEnums.RESET_CLICKABLE_SOME_VIEW)
            },
            errorAction = {
                EventBus.getDefault().post(PromptEnums.RESET_CLICKABLE_SOME_VIEW)
            })
    }

    /**
     * unfollow shop and do callback if success
     */
    fun unFollowShopWithIds(encodeString: String, followShopCallback : () -> Unit) {
        NetworkCallsTf.unFollowShopWithIds(encodeString).backgroundExecution(compositeDisposable,
            doOnFailure = {
            },
            onSuccessAction = {
                if (it.isNotBlank()) {
                    val response = TfFollowWithIDs.getFromEncryptedString(it)
                    if (response.result_code == 0) {
                        followShopCallback()
                    }
                }
                EventBus.getDefault().post(PromptEnums.RESET_CLICKABLE_SOME_VIEW)
            },
            errorAction = {
                EventBus.getDefault().post(PromptEnums.RESET_CLICKABLE_SOME_VIEW)
            })
    }

    /**
     * Compares with list equality. Both start empty, so this returns false until the list changes.
     * postValue applies later, so a check made right after a reply may still see the earlier
     * value.
     */
    fun isFollowUpdated(): Boolean {
        return listFollowShop.value != oldListFollowShop
    }

    /**
     * dispose the requests and close realm when viewModel is destroyed
     */
    override fun onCleared() {
        super.onCleared()
        compositeDisposable.dispose()
        // The check keeps close from running on a Realm that is already closed.
        if (!realm.isClosed) realm.close()
    }
}

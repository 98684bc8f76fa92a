/*
 * Backs a topics screen. Construction fires four network requests through backgroundExecution, all
 * sharing one CompositeDisposable. Each request's callback decrypts or checks the response, then
 * either publishes it to a LiveData field with postValue or posts a PromptEnums event on the
 * default EventBus. The UI can also call checkMaintenanceOrUpdate and getNewsDetailedItem later.
 * The Realm instance opened at construction and the shared disposable are both released in
 * onCleared.
 */
package com.belsavia.chutapp.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.belsavia.chutapp.data.InfoItemDetails
import com.belsavia.chutapp.data.NewsItem
import com.belsavia.chutapp.data.SpecialItem
import com.belsavia.chutapp.data.TfSpecialInfoDetail
import com.belsavia.chutapp.data.TfSimpleResult
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.misc.backgroundExecution
import com.belsavia.chutapp.misc.decrypt
import com.belsavia.chutapp.network.NetworkCallsAWC
import com.belsavia.chutapp.network.NetworkCallsTf
import com.belsavia.chutapp.network.response.NewsDetailedResponse
import com.belsavia.chutapp.network.response.NewsItemResponse
import com.belsavia.chutapp.network.response.SpecialItemResponse

import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm

import org.greenrobot.eventbus.EventBus

class ViewModelTopics: ViewModel() {

    /**
     * Created lazily on its first use, which happens in the backgroundExecution calls made by
     * init. It is disposed only in onCleared.
     */
    private val compositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * Opened when the ViewModel is constructed, and closed only in onCleared.
     */
    val realm: Realm = Realm.getDefaultInstance()

    // LiveData
    val currentNewsItemDetail = MutableLiveData<InfoItemDetails>()
    val isPageLoaded = MutableLiveData<Boolean>()
    val listNewsItems = MutableLiveData<MutableList<NewsItem>>()
    val specialContentsList = MutableLiveData<MutableList<SpecialItem>>()

    val specialNotice = MutableLiveData<TfSpecialInfoDetail>()

    /**
     * The lists are seeded with empty values before the requests start, so observers read an empty
     * list rather than null until a response is posted. These writes use setValue, so construction
     * must happen on the main thread.
     */
    init {
        this.isPageLoaded.value = false

        listNewsItems.value = mutableListOf()
        specialContentsList.value = mutableListOf()

        getSpecialItems()
        getNewsItems()
        getSpecialNotice()
        checkMaintenanceOrUpdate()
    }

    /**
     * The body is decrypted before being parsed as TfSimpleResult. Result code 2 posts
     * FORCED_UPDATE and 3 posts MAINTENANCE. Codes 0 and 1, any other code, and errors produce no
     * event.
     */
    fun checkMaintenanceOrUpdate() {
        backgroundExecution(
            value = NetworkCallsTf.checkMaintenanceOrUpdate(),
            compositeDisposable = compositeDisposable,
            onSuccess = {},

            onNext = {
                when(NetworkCallsTf.gson.fromJson(decrypt(it), TfSimpleResult::class.java).resultCode){
                    0 -> {

                    }
                    1 -> {

                    }
                    2 -> {
                        EventBus.getDefault().post(PromptEnums.FORCED_UPDATE)
                    }
                    3 -> {
                        EventBus.getDefault().post(PromptEnums.MAINTENANCE)
                    }
                }
            },

            onError = {

            }
        )
    }

    private fun getSpecialNotice() {
        backgroundExecution(
            value = NetworkCallsTf.getSpecialNotice(),
            compositeDisposable = compositeDisposable,
            onSuccess = {},
            onNext = {

                if (it.isNotBlank()) {
                    // A blank body is skipped before decrypt is called. Only resultCode 0
                    // publishes the parsed notice.
                    val data = NetworkCallsTf.gson.fromJson(decrypt(it), TfSpecialInfoDetail::class.java)

                    when (data.resultCode) {
                        0 -> {
                            // postValue may be called from any thread and delivers on the main
                            // thread. If several posts happen before delivery, only the last value
                            // is kept.
                            specialNotice.postValue(data)
                        }
                        1 -> {

                        }
                        2 -> {

                        }
                        3 -> {

                        }

                        else -> {

                        }
                    }
                }
            },
            onError = {

            }


        )
    }

    private fun getNewsItems() {
        // The matching HIDE_SOME_VIEW is posted from the onSuccess and onError callbacks, not from
        // onNext.
        EventBus.getDefault().post(PromptEnums.SHOW_SOME_VIEW)
        backgroundExecution<NewsItemResponse>(
            value = NetworkCallsAWC.getNewsItems(),
            compositeDisposable = compositeDisposable,
            onSuccess = {
                EventBus.getDefault().post(PromptEnums.HIDE_SOME_VIEW)
            },
            onNext = {

                when(it.status){
                    "OK" -> {
                        // Only the status "OK" publishes. Any other status leaves the previous
                        // list in place. toMutableList builds a new list from the data.
                        listNewsItems.postValue(it.data.toMutableList())
                    }
                }
            },
            onError = {

                EventBus.getDefault().post(PromptEnums.HIDE_SOME_VIEW)
            }
        )
    }

    /**
     * Each call adds another subscription. If calls overlap, whichever response is posted last
     * stays in currentNewsItemDetail.
     */
    fun getNewsDetailedItem(shortId: String){

        backgroundExecution<NewsDetailedResponse>(
            value = NetworkCallsAWC.getNewsDetailedItem(shortId),
            compositeDisposable = compositeDisposable,

            onSuccess = {

            },

            onNext = {

                when(it.status){
                    "OK" -> {

                        currentNewsItemDetail.postValue(it.data)
                    }
                }
            },

            onError = {

            }
        )
    }

    private fun getSpecialItems() {
        backgroundExecution<SpecialItemResponse>(
            value = NetworkCallsAWC.getSpecialContents(),
            compositeDisposable = compositeDisposable,

            onSuccess = {

            },

            onNext = {
                when(it.status) {
                    "OK" -> {
                        // The list is replaced only when images is non-null and non-empty.
                        // Otherwise the earlier value, initially the empty list from init,
                        // remains.
                        if (it.data!!.images.isNullOrEmpty().not()){
                            specialContentsList.postValue(it.data!!.images!!.toMutableList())
                        }
                    }
                }
            },

            onError = {

            }
        )
    }

    /**
     * Disposing the shared disposable ends pending subscriptions, so their callbacks stop posting
     * to this ViewModel. The isDisposed and isClosed checks avoid repeating a release.
     */
    override fun onCleared() {
        super.onCleared()

        /*
        Dispose the compositeDisposable
         */
        if (! compositeDisposable.isDisposed) compositeDisposable.dispose()

        /*
        Close the Realm instance
         */
        if(! realm.isClosed) realm.close()
    }

    companion object {

        const val TAG = "ViewModel - INFO"
    }
}

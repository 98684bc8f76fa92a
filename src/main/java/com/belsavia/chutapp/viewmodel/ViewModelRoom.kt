/*
 * Holds concierge message data for a screen, loaded through NetworkCallsTf calls handed to
 * backgroundExecution with one shared CompositeDisposable. Results reach observers through
 * LiveData via postValue, which may be called from any thread. Maintenance and update states go
 * app-wide as EventBus prompts. The Realm instance opened at construction and the disposable are
 * both released in onCleared, so nothing here should be used after the ViewModel is cleared.
 */
package com.belsavia.chutapp.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsavia.chutapp.data.TfConciergeDetail
import com.belsavia.chutapp.data.TfConciergeMessage
import com.belsavia.chutapp.data.TfConciergeMessageDetail
import com.belsavia.chutapp.data.TfSimpleResult
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.misc.backgroundExecution
import com.belsavia.chutapp.misc.decrypt
import com.belsavia.chutapp.network.NetworkCallsTf
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import org.greenrobot.eventbus.EventBus

class ViewModelRoom : ViewModel() {
    /**
     * Lazy, so onCleared creates it if no call ever ran and then disposes the empty set.
     */
    private val compositeDisposable by lazy { CompositeDisposable() }
    /**
     * Opened when the ViewModel is constructed. Realm instances belong to the thread that opened
     * them, and this one is closed in onCleared.
     */
    val realm = Realm.getDefaultInstance()
    val conciergeMessage = MutableLiveData<List<TfConciergeMessageDetail>>()
    val conciergeMessageTop = MutableLiveData<TfConciergeDetail>()
    val isTokenExpired = MutableLiveData<Boolean>().apply { value = false }

    override fun onCleared() {
        super.onCleared()
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        if (!realm.isClosed) {
            realm.close()
        }
    }

    fun checkMaintenanceOrUpdate() {
        NetworkCallsTf.checkMaintenanceOrUpdate().backgroundExecution(compositeDisposable, {
            //nothing
        }, {
            // The response is decrypted before parsing, and only resultCode is read from it.
            val resultCode = NetworkCallsTf.gson.fromJson(it.decrypt(), TfSimpleResult::class.java).resultCode
            // Codes 0 and 1 do nothing, 2 and 3 go out on EventBus as prompts, and any other code
            // is ignored.
            when (resultCode) {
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
        }, {
            it.printStackTrace()
        })
    }

    fun getConciergeMessageList(enCodedString: String) {
        NetworkCallsTf.getConciergeMessageList(enCodedString).backgroundExecution(compositeDisposable, {
            //nothing
        }, {
            // A blank response is dropped. Code 0 posts the header before the list, code 4 raises
            // isTokenExpired, and other codes change nothing.
            if (it.isNotBlank()) {
                val json = TfConciergeMessage.getFromEncryptedString(it)
                if (json.resultCode == 0) {
                    conciergeMessageTop.postValue(json.concierge)
                    conciergeMessage.postValue(json.conciergeMessages)
                } else if (json.resultCode == 4) {
                    isTokenExpired.postValue(true)
                }
            }
        }, {
            it.printStackTrace()
        })
    }
}

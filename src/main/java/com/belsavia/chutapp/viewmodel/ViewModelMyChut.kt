/*
 * Holds the state and network calls behind the four tabs of the "my" screen: the member card and
 * coupons, messages, concierge and size records, and the paged order log. Each request goes
 * through backgroundExecution, is registered in one CompositeDisposable, and reports back in one
 * of two ways: by posting to a LiveData the fragments observe, or by posting a PromptEnums,
 * PromptErrorCode or CarteSaveMessage event on the default EventBus. The order log is the only
 * stateful flow. getOrderHistories asks for a page of slip numbers and queues them, then
 * getOrderDetail fetches them one at a time. The busy flag covers the whole page, and its setter
 * replays a page that was asked for while it was busy. onCleared disposes every pending request
 * and closes the Realm opened at construction.
 */
package com.belsavia.chutapp.viewmodel

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.belsavia.chutapp.ChutApplication
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.CarteInfo
import com.belsavia.chutapp.data.TfConcierge
import com.belsavia.chutapp.data.TfConciergeDetail
import com.belsavia.chutapp.data.TfConciergeRealm
import com.belsavia.chutapp.data.TfConciergeSize
import com.belsavia.chutapp.data.TfConciergeSizeDetails
import com.belsavia.chutapp.data.TfCoupon
import com.belsavia.chutapp.data.TfCouponDetails
import com.belsavia.chutapp.data.TfMessageDetails
import com.belsavia.chutapp.data.TfMessages
import com.belsavia.chutapp.data.TfMySize
import com.belsavia.chutapp.data.TfMySizeDetail
import com.belsavia.chutapp.data.TfSimpleResult
import com.belsavia.chutapp.data.TfTokens
import com.belsavia.chutapp.eventbus.CarteSaveMessage
import com.belsavia.chutapp.eventbus.PromptEnums
import com.belsavia.chutapp.eventbus.PromptErrorCode
import com.belsavia.chutapp.misc.Event
import com.belsavia.chutapp.misc.backgroundExecution
import com.belsavia.chutapp.misc.decrypt
import com.belsavia.chutapp.misc.md5
import com.belsavia.chutapp.misc.toEvent
import com.belsavia.chutapp.network.NetworkCallsCrossPoint
import com.belsavia.chutapp.network.NetworkCallsTf
import com.belsavia.chutapp.network.response.MemberDetails
import com.belsavia.chutapp.network.response.MemberInfoResponse
import com.belsavia.chutapp.network.response.OrderDetail
import com.belsavia.chutapp.ui.fragments.MychutCarteFragment
import com.belsavia.chutapp.ui.fragments.MychutLogFragment
import com.belsavia.chutapp.ui.fragments.MychutMessageFragment
import com.belsavia.chutapp.ui.fragments.MychutMyCardFragment

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm

import org.greenrobot.eventbus.EventBus

/**
 * Needed for the as? MutableList<OrderDetail> cast in getOrderDetail, which narrows the List held
 * by orderDetailList so it can be appended to in place.
 */
@Suppress("UNCHECKED_CAST")
class ViewModelMyChut : ViewModel() {
    /**
     * Created on first use, shared by every backgroundExecution call here, and disposed in
     * onCleared, which cancels whatever requests are still running.
     */
    private val compositeDisposable by lazy { CompositeDisposable() }
    /**
     * Opened when the ViewModel is built and kept for its whole life; onCleared closes it.
     */
    val realm: Realm = Realm.getDefaultInstance()
    /**
     * The four tab fragments are built once per ViewModel, in this fixed order, so an index into
     * this list always names the same tab.
     */
    val fragmentList = mutableListOf<Fragment>(
        MychutMyCardFragment.newInstance(),
        MychutMessageFragment.newInstance(),
        MychutCarteFragment.newInstance(),
        MychutLogFragment.newInstance()
    )

    /**
     * sessionToken and refreshToken are set only by getTokens, and only when the server answers
     * with result code 0.
     */
    val sessionToken: MutableLiveData<String> = MutableLiveData()
    val refreshToken: MutableLiveData<String> = MutableLiveData()
    val fcmToken: MutableLiveData<String> = MutableLiveData()
    /**
     * Starts false and is set to true only by registerConcierge on result code 4; the other calls
     * report an expired token through the EventBus instead.
     */
    val isTokenExpired: MutableLiveData<Boolean> = MutableLiveData(false)

    /////////////////////////////////
    //cross point
    val memberId: MutableLiveData<String> = MutableLiveData()
    /**
     * Posted only when the member info call returns statusCode "success"; any other result posts
     * HIDE_SOME_VIEW instead.
     */
    val membersCard: MutableLiveData<MemberDetails?> = MutableLiveData()
    /**
     * Assigned by getMemberCardInfo just before it subscribes; reading it before the first call
     * throws UninitializedPropertyAccessException.
     */
    lateinit var memberDetailObservable: Observable<MemberInfoResponse>
    /**
     * Filled by getMySize with isEdit set to true. The value is wrapped in an Event so an observer
     * handles it once; mySizeSalon takes the isEdit false case.
     */
    val mySize: MutableLiveData<Event<TfMySize>?> = MutableLiveData()
    /**
     * Posted from getCounselingDateList on result code 0, as the server's conciergeSizes list,
     * which may be null.
     */
    val counselingDataList: MutableLiveData<List<TfConciergeSize>> = MutableLiveData()
    val mySizeSalon: MutableLiveData<Event<TfMySize>?> = MutableLiveData()

    /////////////////////////////
    //my chut card
    val coupons: MutableLiveData<List<TfCoupon>> = MutableLiveData()
    val myChutCardViews: MutableLiveData<List<Any>> = MutableLiveData(mutableListOf<Any>())

    /////////////////////////////////
    //message
    val messages: MutableLiveData<List<TfMessages>> = MutableLiveData()

    ////////////////////////////////
    //carte
    val carteInfo: MutableLiveData<CarteInfo> = MutableLiveData()
    /**
     * concierges holds the server objects, and realmConcierges holds copies of them that keep only
     * userConciergeId and sendDate; both are posted together by getConciergeList.
     */
    val concierges: MutableLiveData<List<TfConciergeDetail>> = MutableLiveData()
    val realmConcierges: MutableLiveData<List<TfConciergeRealm>> = MutableLiveData()
    val badgeConcierges: MutableLiveData<List<String>> = MutableLiveData()
    /**
     * Starts true and flips to false only when registerConcierge gets result code 1 with errCode
     * 11.
     */
    val isConciergeExist: MutableLiveData<Boolean> = MutableLiveData(true)
    /**
     * Posted true on a successful registration; it is never posted false.
     */
    val isRegisterSuccess: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Assigned by getTokens before it subscribes, so it must not be read before the first
     * getTokens call.
     */
    lateinit var tokenObservable: Observable<String>

    ////////////////////////////////
    //major logs
    private var orderStartNo = 1
    /**
     * Gathers the order details of every page loaded so far. A refresh empties it, and each detail
     * fetched later is appended to it and posted again.
     */
    val orderDetailList: MutableLiveData<List<OrderDetail>> = MutableLiveData(mutableListOf())
    val isLogRefreshing: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * Holds the slip numbers of the current page that still wait for their detail request. They
     * are taken from the front in the order the server listed them.
     */
    private val willGetDetailSlipIds = mutableListOf<String>()
    /**
     * Set true only when the last page came back full, so addOrderHistory does nothing after a
     * short, empty or failed page.
     */
    var hasNextOrderHistory = false
    /**
     * Marks that addOrderHistory was called while a page was still loading, so that page runs once
     * the current one finishes.
     */
    var willAddOrderHistories = false
    /**
     * Stays true from the start of a page request until its last detail request has ended, so it
     * covers the slip list and every detail call.
     */
    private var isBusyOrderHistories = false
        private set(value) {
            // a page requested while busy is loaded as soon as the current one finishes
            if (!value && willAddOrderHistories) {
                // The field is written before the replay because the nested getOrderHistories sets
                // the flag to true again, which leaves it true while the queued page loads.
                field = value
                addOrderHistory(true)
                // Cleared only after the replay, so the next time the flag drops it does not load
                // another page.
                willAddOrderHistories = false
            } else {
                field = value
            }
        }

    /////////////////////////////////
    //Common
    fun checkMaintenanceOrUpdate() {
        // Decrypts the body and parses it as TfSimpleResult. Only codes 2 and 3 lead to a prompt;
        // 0, 1 and any other code are ignored, and errors are only logged.
        backgroundExecution(
            value = NetworkCallsTf.checkMaintenanceOrUpdate(),
            compositeDisposable = compositeDisposable,
            onSuccess = {},
            onNext = { it ->
                val maintenanceStatus =
                        NetworkCallsTf.gson.fromJson(it.decrypt(), TfSimpleResult::class.java)
                when (maintenanceStatus.resultCode) {
                    0, 1 -> {
                    }
                    2 -> EventBus.getDefault().post(PromptEnums.FORCED_UPDATE)
                    3 -> EventBus.getDefault().post(PromptEnums.MAINTENANCE)
                    else -> {

                    }
                }
            },
            onError = {
                it.printStackTrace()
            }
        )
    }

    //cross point
    fun getMemberCardInfo(memberId: String) {
        // The check code is the md5 of the constant parameter string, then "&memberId=" with the
        // id, then Key_CODE. The same id is sent with the request.
        val checkCode = (ChutApplication.applicationContext.getString(
            R.string.cross_point_constant_params_normal
        ) + "&memberId=" + memberId + NetworkCallsCrossPoint.Key_CODE).md5()
        memberDetailObservable = NetworkCallsCrossPoint.getMemberInfo(memberId, checkCode)
        backgroundExecution(
            value = memberDetailObservable,
            compositeDisposable = compositeDisposable,
            onSuccess = {},
            onNext = {
                if (it.response?.successResult?.statusCode == "success")
                    membersCard.postValue(it.response?.memberDetails)
                else EventBus.getDefault().post(PromptEnums.HIDE_SOME_VIEW)
            },
            onError = {
                it.printStackTrace()
                EventBus.getDefault().post(PromptEnums.HIDE_SOME_VIEW)
            }
        )
    }

    /**
     * Reloads the log from the first entry, dropping the details already loaded.
     */
    fun updateOrderHistory() {
        getOrderHistories()
    }

    /**
     * A forced call goes straight through; it comes from the busy setter once the page before has
     * ended. A normal call loads at once when idle, and otherwise only sets willAddOrderHistories.
     * If that flag is already set, the call reaches getOrderHistories, which returns at once
     * because it is still busy.
     */
    fun addOrderHistory(isForceAdded: Boolean = false) {
        if (!hasNextOrderHistory) return
        if (isForceAdded || !isBusyOrderHistories || willAddOrderHistories) {
            getOrderHistories(true, isForceAdded)
        } else {
            willAddOrderHistories = true
        }
    }

    private fun getOrderHistories(
        isAdded: Boolean = false,
        isForceUpdate: Boolean = false
    ) {
        // Without a member id nothing is requested and the busy flag is left untouched.
        val memberId = memberId.value ?: return
        // Only the replay from the busy setter may start a page while one is still loading.
        if (!isForceUpdate && isBusyOrderHistories) return
        isBusyOrderHistories = true
        // Paging moves the start by ORDER_LIMIT, so the first call asks for 1 and the next for 11.
        // A refresh resets the start to 1 and clears the loaded list.
        if (isAdded) {
            orderStartNo += ORDER_LIMIT
        } else {
            orderStartNo = 1
            // This uses setValue, not postValue, so a refresh has to be started on the main
            // thread.
            orderDetailList.value = mutableListOf()
        }

        // For example, a start of 11 gives an end of 11 + 10 - 1 = 20, so both numbers are
        // inclusive. They go into the check code and into the request.
        val endNumber = orderStartNo + ORDER_LIMIT - 1
        val checkCode = (ChutApplication.applicationContext.getString(
            R.string.cross_point_constant_params_slip_list,
            orderStartNo,
            endNumber
        ) + "&memberId=" + memberId + NetworkCallsCrossPoint.Key_CODE).md5()

        backgroundExecution(
            NetworkCallsCrossPoint.getOrderHistory(orderStartNo, endNumber, memberId, checkCode),
            compositeDisposable,
            {},
            { responseDetail ->
                if (responseDetail.response?.successResult?.statusCode == "success") {
                    // A page counts as full when its size is a non-zero multiple of ORDER_LIMIT.
                    // Ten entries allow one more page; seven or zero end the paging.
                    hasNextOrderHistory = responseDetail.response?.orderHistoryDetails
                        ?.let {
                            it.isNotEmpty() && it.size % ORDER_LIMIT == 0
                        } ?: false
                    // The slip numbers are queued in the order given. A null list ends the paging,
                    // but getOrderDetail still runs and clears the busy flag.
                    responseDetail.response?.orderHistoryDetails?.map { it.slipNumber }
                        ?.apply { willGetDetailSlipIds.addAll(this) }
                        ?: kotlin.run { hasNextOrderHistory = false }
                    // Starts the detail chain; the busy flag stays set until the queue is empty.
                    getOrderDetail()
                } else {
                    // hasNextOrderHistory is cleared before the busy flag, so the setter's replay
                    // of a queued page returns at once in addOrderHistory.
                    hasNextOrderHistory = false
                    isBusyOrderHistories = false
                    willAddOrderHistories = false
                }
            }, {
                // A failed list request ends paging the same way and in the same order as a
                // non-success status.
                hasNextOrderHistory = false
                isBusyOrderHistories = false
                willAddOrderHistories = false
            })
    }

    /**
     * Takes one slip at a time, so at most one detail request is in flight. Each outcome of that
     * request calls back here, and once the queue is empty the busy flag is released.
     */
    private fun getOrderDetail() {
        if (willGetDetailSlipIds.isEmpty()) {
            isBusyOrderHistories = false
            return
        }
        val targetId = willGetDetailSlipIds.removeAt(0)
        getOrderDetail(targetId)
    }

    /**
     * The check code uses the normal constant parameters with "&cpUniqueSlipNo=" and the slip
     * number in place of the member id.
     */
    private fun getOrderDetail(slipNo: String) {
        val checkCode =
            (ChutApplication.applicationContext.getString(
                R.string.cross_point_constant_params_normal
            )
                    + "&cpUniqueSlipNo=" + slipNo
                    + NetworkCallsCrossPoint.Key_CODE).md5()

        backgroundExecution(
            NetworkCallsCrossPoint.getSingleOrder(slipNo, checkCode),
            compositeDisposable,
            {},
            { response ->
                if (response.response?.successResult?.statusCode == "success") {
                    // A null orderDetailResult adds nothing, but the chain still goes on to the
                    // next slip.
                    response.response?.orderDetailResult?.apply {
                        // The detail gets its listNonNull from its own itemNonNullList before it
                        // is published.
                        listNonNull = itemNonNullList
                        // The current list is changed in place and posted again. If the value is
                        // null or not mutable, a new list is started, which then holds only this
                        // detail.
                        val list = orderDetailList.value as? MutableList<OrderDetail> ?: mutableListOf()
                        list.add(this)
                        orderDetailList.postValue(list)
                    }
                    // Every branch, including the error one, calls the next fetch, so one failed
                    // slip is skipped rather than stopping the page.
                    getOrderDetail()
                } else {
                    //failed to get single order
                    getOrderDetail()
                }
            }, {
                getOrderDetail()
            })
    }

    //salon

    fun getTokens(encodedString: String) {
        // Stored on the property before subscribing, so callers can reach the same Observable.
        tokenObservable = NetworkCallsTf.getTokens(encodedString)
        backgroundExecution(
            value = tokenObservable,
            compositeDisposable = compositeDisposable,
            onSuccess = {},
            onNext = { rawResult ->
                if (rawResult.isNotBlank()) {
                    val tokens =
                            TfTokens.getFromEncryptedString(rawResult)
                    when (tokens.resultCode) {
                        0 -> {
                            sessionToken.postValue(tokens.accessToken)
                            refreshToken.postValue(tokens.refreshToken)
                        }
                        // Code 1 passes the server's errCode on to the prompt unchanged.
                        1 -> EventBus.getDefault().post(PromptErrorCode(tokens.errCode))
                        2 -> EventBus.getDefault().post(PromptEnums.FORCED_UPDATE)
                        3 ->
                            EventBus.getDefault().post(PromptEnums.MAINTENANCE)
                        4 -> EventBus.getDefault().post(PromptEnums.ACCESS_TOKEN_EXPIRED)
                    }
                } else EventBus.getDefault().post(PromptEnums.SERVER_NOT_RESPONSE)
            },
            onError = {
                EventBus.getDefault().post(PromptEnums.API_OR_NETWORK_FAILED)
                it.printStackTrace()
            }
        )
    }

    /**
     * Same result-code mapping as getTokens, but every failure path also posts HIDE_SOME_VIEW.
     * Code 0 posts the coupon list.
     */
    fun getCoupons(encodedString: String) {
        backgroundExecution(
            value = NetworkCallsTf.getCoupons(encodedString),
            compositeDisposable = compositeDisposable,
            onSuccess = {},
            onNext = { rawResult ->
                if (rawResult.isNotBlank()) {
                    val couponDetails =
                            TfCouponDetails.getFromEncryptedString(rawResult)
                    // The !! makes a missing resultCode throw a NullPointerException inside
                    // onNext, instead of matching none of the branches.
                    when (couponDetails.resultCode!!) {
                        0 -> coupons.postValue(couponDetails.coupons)
                        1 -> {
                            EventBus.getDefault().post(PromptErrorCode(couponDetails.errCode))
                            EventBus.getDefault().post(PromptEnums.HIDE_SOME_VIEW)
                        }
                        2 -> EventBus.getDefault().post(PromptEnums.FORCED_UPDATE)
                        3 -> EventBus.getDefault().post(PromptEnums.MAINTENANCE)
                        4 -> {
                            EventBus.getDefault().post(PromptEnums.ACCESS_TOKEN_EXPIRED)
                            EventBus.getDefault().post(PromptEnums.HIDE_SOME_VIEW)
                        }
                    }
                } else {
                    EventBus.getDefault().post(PromptEnums.SERVER_NOT_RESPONSE)
                    EventBus.getDefault().post(PromptEnums.HIDE_SOME_VIEW)
                }
            },
            onError = {
                it.printStackTrace()
                EventBus.getDefault().post(PromptEnums.API_OR_NETWORK_FAILED)
                EventBus.getDefault().post(PromptEnums.HIDE_SOME_VIEW)
            })
    }

    /**
     * Unlike the other calls, any code outside 0 to 4 posts NO_MESSAGE_RESULT_CODE rather than
     * nothing.
     */
    fun getMessages(encodedString: String) {
        backgroundExecution(
            value = NetworkCallsTf.getMessages(encodedString),
            compositeDisposable = compositeDisposable,
            onSuccess = {},
            onNext = { rawResult ->
                if (rawResult.isNotBlank()) {
                    val messageDetails =
                            TfMessageDetails.getFromEncryptedString(rawResult)
                    when (messageDetails.resultCode) {
                        0 -> messages.postValue(messageDetails.pushes)
                        1 -> EventBus.getDefault().post(PromptErrorCode(messageDetails.errCode))
                        2 -> EventBus.getDefault().post(PromptEnums.FORCED_UPDATE)
                        3 -> EventBus.getDefault().post(PromptEnums.MAINTENANCE)
                        4 -> EventBus.getDefault().post(PromptEnums.ACCESS_TOKEN_EXPIRED)
                        else -> EventBus.getDefault().post(PromptEnums.NO_MESSAGE_RESULT_CODE)
                    }
                } else EventBus.getDefault().post(PromptEnums.SERVER_NOT_RESPONSE)
            },
            onError = {
                it.printStackTrace()
                EventBus.getDefault().post(PromptEnums.API_OR_NETWORK_FAILED)
            })
    }

    /**
     * Only result code 0 is acted on. A blank body or any other code posts nothing, and errors are
     * only logged.
     */
    fun getConciergeList(encodedString: String) {
        backgroundExecution(NetworkCallsTf.getConciergeList(encodedString),
            compositeDisposable,
            {}, {
                if (it.isNotBlank()) {
                    val conciergesResponse =
                            TfConcierge.getFromEncryptedString(
                                it
                            )

                    if (conciergesResponse.resultCode == 0) {
                        concierges.postValue(conciergesResponse.concierges)
                        // Each server concierge becomes a fresh TfConciergeRealm that carries only
                        // its id and send date. A null list posts null.
                        realmConcierges.postValue(
                            conciergesResponse.concierges?.map { concierge ->
                                TfConciergeRealm()
                                    .apply {
                                        userConciergeId = concierge.userConciergeId
                                        sendDate = concierge.sendDate
                                    }
                            }?.toMutableList())
                    }
                }
            }, {
                it.printStackTrace()
            })
    }

    /**
     * The outcome goes to LiveData here rather than to the EventBus. Code 0 sets
     * isRegisterSuccess, code 1 with errCode 11 clears isConciergeExist, and code 4 sets
     * isTokenExpired. A blank body or any other code does nothing.
     */
    fun registerConcierge(encodedString: String) {
        backgroundExecution(NetworkCallsTf.registerConcierge(encodedString),
            compositeDisposable,
            {}, { rawResult ->
                if (rawResult.isNotBlank()) {
                    val simpleResult =
                            NetworkCallsTf.gson.fromJson(
                                rawResult.decrypt(),
                                TfSimpleResult::class.java
                            )
                    when (simpleResult.resultCode) {
                        0 -> isRegisterSuccess.postValue(true)
                        1 -> if (simpleResult.errCode == 11) isConciergeExist.postValue(false)
                        4 -> isTokenExpired.postValue(true)
                    }
                }
            }, {
                it.printStackTrace()
            })
    }

    /**
     * isEdit only picks which LiveData gets the user. mySize serves the editor and mySizeSalon
     * serves the other screen; the error mapping is the same for both.
     */
    fun getMySize(encodedString: String, isEdit: Boolean = false) {
        backgroundExecution(NetworkCallsTf.getEntireUserInfo(encodedString),
            compositeDisposable,
            {}, {
                if (it.isNotBlank()) {
                    val result = TfMySizeDetail.getFromEncryptedString(
                        it
                    )
                    when (result.resultCode) {
                        // Wrapped in an Event, so it is consumed once. A null user posts null.
                        // Asked for the editor, it goes to mySize, which opens the size dialog.
                        0 -> (if (isEdit) mySize else mySizeSalon).postValue(result.user?.toEvent())
                        1 -> EventBus.getDefault().post(PromptErrorCode(result.errCode))
                        2 -> EventBus.getDefault().post(PromptEnums.FORCED_UPDATE)
                        3 -> EventBus.getDefault().post(PromptEnums.MAINTENANCE)
                        4 -> EventBus.getDefault().post(PromptEnums.ACCESS_TOKEN_EXPIRED)
                    }
                } else EventBus.getDefault().post(PromptEnums.SERVER_NOT_RESPONSE)
            }, {
                EventBus.getDefault().post(PromptEnums.API_OR_NETWORK_FAILED)
                it.printStackTrace()
            })
    }

    /**
     * Saving posts a CarteSaveMessage on each handled outcome. Only code 0 carries the success
     * text; codes 1 to 4, a blank body and a network error carry the error text before their usual
     * prompt.
     */
    fun putMySize(encodedString: String) {
        backgroundExecution(NetworkCallsTf.putEntireUserInfo(encodedString),
            compositeDisposable,
            {}, {
                if (it.isNotBlank()) {
                    val result = NetworkCallsTf.gson.fromJson(
                        it.decrypt(),
                        TfSimpleResult::class.java
                    )
                    when (result.resultCode) {
                        0 -> EventBus.getDefault().post(CarteSaveMessage("保存しました。"))
                        1 -> {
                            EventBus.getDefault().post(CarteSaveMessage("エラー発生しました。"))
                            EventBus.getDefault().post(PromptErrorCode(result.errCode))
                        }
                        2 -> {
                            EventBus.getDefault().post(CarteSaveMessage("エラー発生しました。"))
                            EventBus.getDefault().post(PromptEnums.FORCED_UPDATE)
                        }
                        3 -> {
                            EventBus.getDefault().post(CarteSaveMessage("エラー発生しました。"))
                            EventBus.getDefault().post(PromptEnums.MAINTENANCE)
                        }
                        4 -> {
                            EventBus.getDefault().post(CarteSaveMessage("エラー発生しました。"))
                            EventBus.getDefault().post(PromptEnums.ACCESS_TOKEN_EXPIRED)
                        }
                    }
                } else {
                    EventBus.getDefault().post(CarteSaveMessage("エラー発生しました。"))
                    EventBus.getDefault().post(PromptEnums.SERVER_NOT_RESPONSE)
                }
            }, {
                EventBus.getDefault().post(CarteSaveMessage("エラー発生しました。"))
                EventBus.getDefault().post(PromptEnums.API_OR_NETWORK_FAILED)
                it.printStackTrace()
            })
    }

    /**
     * Fetches the counseling size list. Code 0 posts it to counselingDataList, and the other codes
     * follow the usual prompt mapping.
     */
    fun getCounselingDateList(encodedString: String) {
        backgroundExecution(NetworkCallsTf.getConciergeSizeList(encodedString),
            compositeDisposable,
            {}, {
                if (it.isNotBlank()) {
                    val result = TfConciergeSizeDetails.getFromEncryptedString(
                        it
                    )

                    when (result.resultCode) {
                        0 -> counselingDataList.postValue(result.conciergeSizes)
                        1 -> EventBus.getDefault().post(PromptErrorCode(result.errCode))
                        2 -> EventBus.getDefault().post(PromptEnums.FORCED_UPDATE)
                        3 -> EventBus.getDefault().post(PromptEnums.MAINTENANCE)
                        4 -> EventBus.getDefault().post(PromptEnums.ACCESS_TOKEN_EXPIRED)
                    }
                } else EventBus.getDefault().post(PromptEnums.SERVER_NOT_RESPONSE)
            }, {
                EventBus.getDefault().post(PromptEnums.API_OR_NETWORK_FAILED)
                it.printStackTrace()
            })
    }

    /**
     * Hits the same endpoint as putMySize but reports less. Code 0 posts USER_INFO_UPDATED and
     * codes 2 and 3 prompt. Codes 1 and 4, a blank body and errors post nothing.
     */
    fun putNewUserInfo(encodedString: String) {
        backgroundExecution(NetworkCallsTf.putEntireUserInfo(encodedString),
            compositeDisposable,
            {}, {
                if (it.isNotBlank()) {
                    val simpleResult =
                            NetworkCallsTf.gson.fromJson(
                                it.decrypt(),
                                TfSimpleResult::class.java
                            )
                    when (simpleResult.resultCode) {
                        0 -> EventBus.getDefault().post(PromptEnums.USER_INFO_UPDATED)
                        2 -> EventBus.getDefault().post(PromptEnums.FORCED_UPDATE)
                        3 -> EventBus.getDefault().post(PromptEnums.MAINTENANCE)
                    }
                }
            }, {
                it.printStackTrace()
            })
    }

    /**
     * The disposable is disposed before the Realm is closed, so no pending callback is left when
     * the Realm goes. Each step is guarded, so a repeated clear does no harm.
     */
    override fun onCleared() {
        super.onCleared()
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }

        if (!realm.isClosed) {
            realm.close()
        }
    }

    companion object {
        /**
         * Page size for the order log. It sets how far the start moves, how wide each range is,
         * and when a page counts as full.
         */
        private const val ORDER_LIMIT = 10
    }

}

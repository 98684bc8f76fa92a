/*
 * Wraps a Retrofit interface for one XML service whose base URL, tenant code and shop code come
 * from string resources. The proxy is built once, when the object is first touched, so
 * ChutApplication.applicationContext must be usable by then. Every call puts the tenant and shop
 * codes ahead of the caller's arguments and signing value. It returns an RxJava2 Observable whose
 * XML body SimpleXml parses into the named response type, and the request runs only when that
 * Observable is subscribed.
 */
package com.belsavia.chutapp.network

import com.belsavia.chutapp.ChutApplication
import com.belsavia.chutapp.R
import com.belsavia.chutapp.network.response.KeyResponse
import com.belsavia.chutapp.network.response.MemberIdResponse
import com.belsavia.chutapp.network.response.MemberInfoResponse
import com.belsavia.chutapp.network.response.OrderDetailResponse
import com.belsavia.chutapp.network.response.OrderHistory
import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

/**
 * A object which is responsible for network stuffs.
 *
 */
object NetworkCallsCrossPoint {

    /**
     * A default OkHttpClient is used here, separate from the one in NetworkCallsTf, so these
     * requests carry no added headers and keep OkHttp's default timeouts.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(ChutApplication.applicationContext.getString(R.string.cross_point_base_url))
        .client(OkHttpClient.Builder().build())
        .addConverterFactory(SimpleXmlConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(RetrofitInterfaceCrossPoint::class.java)

    /**
     * Read from resources during object initialisation, together with the proxy above.
     */
    val Key_CODE = ChutApplication.applicationContext.getString(R.string.cross_point_key_code) ?: ""

    /**
     * Email, password and signing are passed through as given; no encoding is done here.
     */
    fun getLoginKeys(email: String, password: String, signing: String): Observable<KeyResponse> {
        return retrofit.getMemberKeys(
            ChutApplication.applicationContext.getString(R.string.cross_point_tenant_cd),
            ChutApplication.applicationContext.getString(R.string.cross_point_shop_cd),
            email, password, signing
        )
    }

    fun getMemberId(key1: String, key2: String, signing: String): Observable<MemberIdResponse> {
        return retrofit.getMemberId(
            ChutApplication.applicationContext.getString(R.string.cross_point_tenant_cd),
            ChutApplication.applicationContext.getString(R.string.cross_point_shop_cd),
            key1,
            key2,
            signing
        )
    }

    fun getMemberInfo(memberId: String, signing: String): Observable<MemberInfoResponse> {
        return retrofit.getMemberInfo(
            ChutApplication.applicationContext.getString(R.string.cross_point_tenant_cd),
            ChutApplication.applicationContext.getString(R.string.cross_point_shop_cd),
            memberId,
            signing
        )
    }

    /**
     * The paging bounds are sent as decimal strings, so startNo 1 and endNo 20 become "1" and
     * "20".
     */
    fun getOrderHistory(startNo: Int, endNo: Int, memberId: String, signing: String): Observable<OrderHistory> {
        return retrofit.getOrderHistory(
            ChutApplication.applicationContext.getString(R.string.cross_point_tenant_cd),
            ChutApplication.applicationContext.getString(R.string.cross_point_shop_cd),
            startNo.toString(),
            endNo.toString(),
            memberId, signing
        )
    }

    fun getSingleOrder(slipNo: String, signing: String): Observable<OrderDetailResponse> {
        return retrofit.getSingleOrder(
            ChutApplication.applicationContext.getString(R.string.cross_point_tenant_cd),
            ChutApplication.applicationContext.getString(R.string.cross_point_shop_cd),
            slipNo,
            signing
        )
    }
}

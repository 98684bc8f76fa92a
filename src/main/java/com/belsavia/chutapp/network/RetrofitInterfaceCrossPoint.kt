/*
 * Declares a Retrofit service for member and order lookups. Every call sends tenantCd, shopCd and
 * a signing value as GET query parameters. The calls form a chain: getMemberKeys yields a
 * KeyResponse whose KeyObject holds AppLoginKey1 and AppLoginKey2, and these match the
 * appLoginKey1 and appLoginKey2 parameters of getMemberId. A member id then feeds getMemberInfo
 * and getOrderHistory. Results come back as Observables of the mapped response classes.
 */
package com.belsavia.chutapp.network

import com.belsavia.chutapp.network.response.KeyResponse
import com.belsavia.chutapp.network.response.MemberIdResponse
import com.belsavia.chutapp.network.response.MemberInfoResponse
import com.belsavia.chutapp.network.response.OrderDetailResponse
import com.belsavia.chutapp.network.response.OrderHistory

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

interface RetrofitInterfaceCrossPoint {

    // mail address and password are sent as given, without further URL encoding
    @GET("getAppKey")
    fun getMemberKeys(@Query("tenantCd") tenantCode: String,
                      @Query("shopCd") shopCd: String,
                      @Query(value = "mailAddress", encoded = true) email: String,
                      @Query(value = "password", encoded = true) password: String,
                      @Query("signing") signing: String): Observable<KeyResponse>

    /**
     * Pass the two keys from KeyResult.keys here. That field is null when the reply has no Result
     * element, so check it first.
     */
    @GET("getMemberId")
    fun getMemberId(@Query("tenantCd") tenantCode: String,
                    @Query("shopCd") shopCd: String,
                    @Query("appLoginKey1") key1: String,
                    @Query("appLoginKey2") key2: String,
                    @Query("signing") signing: String): Observable<MemberIdResponse>

    /**
     * The member id goes out under the query name memberId. No other member credential is sent.
     */
    @GET("getMemberInfoWithPinCd")
    fun getMemberInfo(@Query("tenantCd") tenantCode: String,
                      @Query("shopCd") shopCd: String,
                      @Query("memberId") membersId: String,
                      @Query("signing") signing: String): Observable<MemberInfoResponse>

    /**
     * startNo and endNo are plain strings, so the caller formats the range bounds itself.
     */
    @GET("getSlipList")
    fun getOrderHistory(@Query("tenantCd") tenantCode: String,
                        @Query("shopCd") shopCd: String,
                        @Query("startNo") startNo: String,
                        @Query("endNo") endNo: String,
                        @Query("memberId") membersId: String,
                        @Query("signing") signing: String): Observable<OrderHistory>

    /**
     * Looks up one order by its cpUniqueSlipNo alone, with no member id in the query.
     */
    @GET("getSlipDetail")
    fun getSingleOrder(@Query("tenantCd") tenantCode: String,
                       @Query("shopCd") shopCd: String,
                       @Query("cpUniqueSlipNo") slipNumber: String,
                       @Query("signing") signing: String): Observable<OrderDetailResponse>

}

/*
 * Exposes four read calls of the content API as RxJava Observables, all made through one Retrofit
 * client for RetrofitInterfaceAWC. The base URL is read from a string resource through
 * ChutApplication.applicationContext, so the application context must exist by the first use.
 * Callers pick the threads, for example with backgroundExecution, which subscribes on io and
 * delivers on the main thread.
 */
package com.belsavia.chutapp.network

import com.belsavia.chutapp.ChutApplication
import com.belsavia.chutapp.R
import com.belsavia.chutapp.network.response.NewsDetailedResponse
import com.belsavia.chutapp.network.response.NewsItemResponse
import com.belsavia.chutapp.network.response.ShopListResponse
import com.belsavia.chutapp.network.response.SpecialItemResponse
import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * A object which is responsible for network stuffs of the content API.
 *
 */
object NetworkCallsAWC {

    /**
     * Built once, on first access to this object. JSON keys are the field names.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(ChutApplication.applicationContext.getString(R.string.awc_base_url))
        .client(OkHttpClient.Builder().build())
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(RetrofitInterfaceAWC::class.java)

    /**
     * Each Observable sends its request only when subscribed to.
     * RxJava2CallAdapterFactory.create() runs the request on the subscribing thread, so callers
     * need subscribeOn.
     */
    fun getNewsItems(): Observable<NewsItemResponse> = retrofit.getNewsItems()

    fun getNewsDetailedItem(shortId: String): Observable<NewsDetailedResponse> = retrofit.getNewsDetailedItem(shortId)

    fun getSpecialContents(): Observable<SpecialItemResponse> = retrofit.getSpecialContents()

    fun getAllShops(): Observable<ShopListResponse> = retrofit.getAllShops()
}

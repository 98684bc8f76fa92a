/*
 * Declares a Retrofit service in which each method issues one GET request relative to the
 * configured base URL and returns an RxJava Observable of the parsed response type. The two blog
 * list methods share a fixed descending order and page with limit and start. The detailed lookups
 * put their id into the path.
 */
package com.belsavia.chutapp.network

import com.belsavia.chutapp.network.response.BlogDetailedResponse
import com.belsavia.chutapp.network.response.BlogResponse
import com.belsavia.chutapp.network.response.NewsDetailedResponse
import com.belsavia.chutapp.network.response.NewsItemResponse
import com.belsavia.chutapp.network.response.ShopListResponse
import com.belsavia.chutapp.network.response.SpecialItemResponse

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface RetrofitInterfaceAWC {

    @GET("news")
    fun getNewsItems() : Observable<NewsItemResponse>

    @GET("news/{shortid}")
    fun getNewsDetailedItem(@Path("shortid") shortId: String) : Observable<NewsDetailedResponse>

    @GET("contents/app/TopVisual")
    fun getSpecialContents() : Observable<SpecialItemResponse>

    @GET("shops")
    fun getAllShops() : Observable<ShopListResponse>

    @GET("blog?orderby=desc")
    fun getAllBlogPosts(@Query("limit") limit: Int,
                        @Query("start") offset: Int): Observable<BlogResponse>

    /**
     * All shop ids travel as one pre-joined string in the shops query, on top of the same ordering
     * and paging.
     */
    @GET("blog?orderby=desc")
    fun getFollowShopPosts(@Query("limit") limit: Int,
                           @Query("start") offset: Int,
                           @Query("shops") shopsCsv: String): Observable<BlogResponse>

    /**
     * blogId fills the path segment, and the fixed with=using_to query is always sent.
     */
    @GET("blog/{blogId}?with=using_to")
    fun getDetailedBlog(@Path("blogId") blogId: String) : Observable<BlogDetailedResponse>

}

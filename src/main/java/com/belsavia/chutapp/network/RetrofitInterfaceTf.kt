package com.belsavia.chutapp.network

import io.reactivex.Observable

import retrofit2.http.POST
import retrofit2.http.Query

/**
 * All of the commands for the endpoints used are described here.
 */
interface RetrofitInterfaceTf {

    /**
     * Requests access tokens from the main webserver.
     *
     * @param - encodedRequest Encoded request
     * @return - response as a string
     */
    @POST("authuser/create_access_token")
    fun getTokens(@Query("param") encodedRequest: String) : Observable<String>

    /**
     *
     *
     * Gets entire user info from the main webserver.
     *
     * @param - encodedRequest Encoded request
     * @return - user information as a string
     */
    @POST("user/get")
    fun getEntireUserInfo(@Query("param") encodedRequest: String) : Observable<String>

    /**
     *
     *
     * Saves entire user info to the main webserver
     *
     * @param - encryptedEntireUserInfo Encrypted string containing the user information.
     * @return - result code
     */
    @POST("user/set")
    fun putEntireUserInfo(@Query("param") encryptedEntireUserInfo: String) : Observable<String>

    /**
     *
     *
     * Gets the follow shop list from the main webserver
     *
     * @param - encodedRequest Encoded request, may be omitted
     * @return - string of the follow shop list
     */
    @POST("shop/get")
    fun getFollowShopList(@Query("param") encodedRequest: String? = null) : Observable<String>

    /**
     *
     *
     * Puts the Firebase token for the general Firebase push into the main web server.
     *
     * @param - encryptedGeneralPushToken Encrypted general push token.
     * @return - result code
     */
    @POST("pushtoken/set")
    fun putGeneralFireToken(@Query("param") encryptedGeneralPushToken: String) : Observable<String>

    /**
     *
     *
     * Checks with the main web server for maintenance or a required update.
     *
     * @return - result code
     */
    @POST("authuser/get_result_code")
    fun checkMaintenanceOrUpdate() : Observable<String>

    /**
     *
     *
     * Deletes the current access token from the main web server.
     *
     * @param - encryptedAccessToken
     * @return - result code
     */
    @POST("user/delete_access_token")
    fun deleteAccessToken(@Query("param") encryptedAccessToken: String) : Observable<String>

    /**
     *
     *
     * Gets the newest token from the main webserver.
     *
     * @param - encodedRequest Encoded request
     * @return - result code
     */
    @POST("authuser/update_access_token")
    fun getNewToken(@Query("param") encodedRequest: String) : Observable<String>

    /**
     *
     *
     * Requests the main webserver to fetch the concierge list
     *
     * @param - encodedRequest Encoded request
     * @return  list of concierge data as a string
     */
    @POST("concierge/get")
    fun getConciergeList(@Query("param") encodedRequest: String) : Observable<String>

    /**
     *
     *
     * Requests the main webserver to fetch the concierge message list
     *
     * @param - encodedRequest Encoded request
     * @return  list of concierge messages as a string
     */
    @POST("conciergemessage/get")
    fun getConciergeMessageList(@Query("param") encodedRequest: String) : Observable<String>

    /**
     *
     *
     * Requests the main webserver to fetch the concierge size list
     *
     * @param - encodedRequest Encoded request
     * @return  list of concierge sizes as a string
     */
    @POST("conciergesize/get")
    fun getConciergeSizeList(@Query("param") encodedRequest: String) : Observable<String>

    /**
     *
     *
     * Requests the main webserver to register a concierge
     *
     * @param - encryptedAccessTokenAndId Encrypted string with all components to register concierge.
     * @return  result code
     */
    @POST("concierge/set")
    fun registerConcierge(@Query("param") encryptedAccessTokenAndId: String) : Observable<String>

    /**
     *
     *
     * Requests for the main webserver to follow the shops via their shop ids
     *
     * @param - encodedRequest Encoded request
     * @return  result code
     */
    @POST("followshop/follow")
    fun followShopWithIds(@Query("param") encodedRequest: String) : Observable<String>

    /**
     *
     *
     * Requests for the main webserver to unfollow the shops via their shop ids
     *
     * @param - encodedRequest Encoded request
     * @return  result code
     */
    @POST("followshop/unfollow")
    fun unFollowShopWithIds(@Query("param") encodedRequest: String) : Observable<String>

    /**
     *
     *
     * Requests for list of coupons that the user has
     *
     * @param - encodedRequest Encoded request
     * @return  string containing list of coupons or a result code.
     */
    @POST("coupon/get")
    fun getCoupons(@Query("param") encodedRequest: String) : Observable<String>

    /**
     *
     *
     * Sends the logged in Firebase token to the main web server
     *
     * @param - encryptedLoginGeneralPushToken Encrypted request containing the logged in Firebase token
     * @return  result code
     */
    @POST("user/set")
    fun putLoggedInFireToken(@Query("param") encryptedLoginGeneralPushToken: String) : Observable<String>

    /**
     *
     *
     * Retrieves a list of messages from the main web server.
     *
     * @param - encodedRequest Encoded request
     * @return  response as a string
     */
    @POST("push/get")
    fun getMessages(@Query("param") encodedRequest: String) : Observable<String>

    /**
     *
     *
     * Retrieves a list of messages that users need to be informed about.
     * No parameters needed.
     *
     * @return  response as a string
     */
    @POST("topspecialinfo/get")
    fun getSpecialNotice() : Observable<String>

}

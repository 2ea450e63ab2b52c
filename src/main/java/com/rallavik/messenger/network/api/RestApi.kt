/*
 * Declares the messenger's HTTP calls as a Retrofit interface: Retrofit generates the
 * implementation, and each method returns a Call that sends nothing until it is executed or
 * enqueued. Five endpoints sit at fixed service paths and take no auth headers: session status,
 * mobile login, the module catalog and the two password calls. Every other method goes to the one
 * PROXY_PATH with an Authorization header, a Mobile-Id header and the real target in the url query
 * parameter. For those calls the caller's restFullUrl, together with the body, decides which
 * backend action runs.
 */
package com.rallavik.messenger.network.api

import com.rallavik.messenger.network.ModuleInfo
import com.rallavik.messenger.network.api.requests.RequestDeleteRoom
import com.rallavik.messenger.network.api.requests.RequestDeviceRegistration
import com.rallavik.messenger.network.api.requests.RequestFindActiveRooms
import com.rallavik.messenger.network.api.requests.RequestForgotPassword
import com.rallavik.messenger.network.api.requests.RequestLoginRequest
import com.rallavik.messenger.network.api.requests.RequestMucId
import com.rallavik.messenger.network.api.requests.RequestPasswordChange
import com.rallavik.messenger.network.api.requests.RequestPushNotificationEncrypted
import com.rallavik.messenger.network.api.requests.RequestRallavikUrl
import com.rallavik.messenger.network.api.requests.RequestQrCodeConsume
import com.rallavik.messenger.network.api.requests.RequestQrCodeData
import com.rallavik.messenger.network.api.requests.RequestSearchUser
import com.rallavik.messenger.network.api.requests.RequestSendQRCodeEmail
import com.rallavik.messenger.network.api.requests.RequestSessionStatus
import com.rallavik.messenger.network.api.requests.RequestUserKey
import com.rallavik.messenger.network.api.requests.RequestUserMucStatus
import com.rallavik.messenger.network.api.responses.ActiveRoomsResponse
import com.rallavik.messenger.network.api.responses.LicenseResponse
import com.rallavik.messenger.network.api.responses.LoginResponse
import com.rallavik.messenger.network.api.responses.QrCodeConsumeResponse
import com.rallavik.messenger.network.api.responses.QrCodeDataResponse
import com.rallavik.messenger.network.api.responses.ResponseDeleteRoom
import com.rallavik.messenger.network.api.responses.ResponseRallavikUrl
import com.rallavik.messenger.network.api.responses.RoomKeyResponse
import com.rallavik.messenger.network.api.responses.SendQRCodeEmailResponse
import com.rallavik.messenger.network.api.responses.UserApiResponse
import com.rallavik.messenger.network.api.responses.UserKeyResponse

import com.google.gson.JsonObject as o_2

import java.util.ArrayList

import okhttp3.ResponseBody as d0

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface RestApi {

    /**
     * Sends no Authorization header. Call<Any> leaves the reply untyped, so the caller gets
     * whatever generic value the registered converter builds from the body.
     */
    @POST("/bsd/chat/rallavik-services/v1/login/status/")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun changeSessionStatus(
        @Body sessionStatus: RequestSessionStatus
    ): Call<Any>

    /**
     * Login needs no token from the caller: the credentials and the mobile id travel in the JSON
     * body.
     */
    @POST("/bsd/chat/rallavik-services/v1/mobileLogin/")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun rallavikMobileLogin(@Body request: RequestLoginRequest): Call<LoginResponse>

    /**
     * This is a proxied GET. Retrofit URL-encodes restFullUrl as the url query value, so a target
     * that contains ? or & reaches the proxy as one parameter instead of splitting into several.
     */
    @GET(PROXY_PATH)
    @Headers("Content-Type: application/json")
    fun getUser(
        @Header("Authorization") authHeader: String,
        @Header("Mobile-Id") mobileId: String,
        @Query("url") restFullUrl: String
    ): Call<UserApiResponse>

    // A body cannot go with GET (Retrofit and OkHttp refuse it), so the search is a POST.
    @POST(PROXY_PATH)
    @Headers("Content-Type: application/json")
    fun searchContact(
        @Header("Authorization") authHeader: String,
        @Header("Mobile-Id") mobileId: String,
        @Query("url") restFullUrl: String,
        @Body requestSearchUser: RequestSearchUser
    ): Call<ArrayList<UserApiResponse>>

    /**
     * Has the same proxied GET shape as getUser, and only the restFullUrl and the LicenseResponse
     * type differ.
     */
    @GET(PROXY_PATH)
    @Headers("Content-Type: application/json")
    fun getLicense(
        @Header("Authorization") authHeader: String,
        @Header("Mobile-Id") mobileId: String,
        @Query("url") restFullUrl: String
    ): Call<LicenseResponse>

    /**
     * Reads the module catalog from a fixed path and needs no Authorization or Mobile-Id value
     * from the caller. The reply must be a JSON array to map into List<ModuleInfo>.
     */
    @GET("/bsd/chat/rallavik-services/v1/catalogs/rallavikModules/")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun getAllRallavikModules(): Call<List<ModuleInfo>>

    /**
     * A proxied POST that carries a RequestUserKey body and maps the reply to UserKeyResponse.
     */
    @POST(PROXY_PATH)
    @Headers("Content-Type: application/json")
    fun getJidKey(
        @Header("Authorization") authHeader: String,
        @Header("Mobile-Id") mobileId: String,
        @Query("url") restFullUrl: String,
        @Body jidRequest: RequestUserKey
    ): Call<UserKeyResponse>

    /**
     * newToken and consumeToken share the proxy path and headers and differ only in body and
     * response types, so the restFullUrl passed must match the intended action.
     */
    @POST(PROXY_PATH)
    @Headers("Content-Type: application/json")
    fun newToken(
        @Header("Authorization") authHeader: String,
        @Header("Mobile-Id") mobileId: String,
        @Query("url") restFullUrl: String,
        @Body requestQrCodeData: RequestQrCodeData
    ): Call<QrCodeDataResponse>

    @POST(PROXY_PATH)
    @Headers("Content-Type: application/json")
    fun consumeToken(
        @Header("Authorization") authHeader: String,
        @Header("Mobile-Id") mobileId: String,
        @Query("url") restFullUrl: String,
        @Body requestQRCodeConsume: RequestQrCodeConsume
    ): Call<QrCodeConsumeResponse>

    /**
     * With Call<Void> Retrofit discards the reply body, so body() is null and only the HTTP status
     * code reports the outcome.
     */
    @POST(PROXY_PATH)
    @Headers("Content-Type: application/json")
    fun registerDevice(
        @Header("Authorization") authHeader: String,
        @Header("Mobile-Id") mobileId: String,
        @Query("url") restFullUrl: String,
        @Body requestDeviceRegistration: RequestDeviceRegistration
    ): Call<Void>

    @POST(PROXY_PATH)
    @Headers("Content-Type: application/json")
    fun registerUserToPushService(
        @Header("Authorization") authHeader: String,
        @Header("Mobile-Id") mobileId: String,
        @Query("url") restFullUrl: String): Call<Void>

    /**
     * Counterpart of registerUserToPushService at the same proxy path. The two differ on the wire
     * only in the DELETE method and the restFullUrl.
     */
    @DELETE(PROXY_PATH)
    @Headers("Content-Type: application/json")
    fun unregisterUserFromPushService(
        @Header("Authorization") authHeader: String,
        @Header("Mobile-Id") mobileId: String,
        @Query("url") restFullUrl: String
    ): Call<Void>

    /**
     * The reply stays a raw d0 (OkHttp ResponseBody) with no conversion, so the caller must read
     * and close it to free the connection. Query parameters go out in declaration order: lat 59.5
     * and lon 18.25 give ?url=<encoded>&lat=59.5&lon=18.25&drawMarker=true. Kotlin callers that
     * omit drawMarker get true from the compiled default, while Java callers must pass it.
     */
    @GET(PROXY_PATH)
    @Headers("Content-Type: application/json")
    fun getLocation(
        @Header("Authorization") authHeader: String,
        @Header("Mobile-Id") mobileId: String,
        @Query("url") restFullUrl: String,
        @Query("lat") latitude: Float,
        @Query("lon") longitude: Float,
        @Query("drawMarker") drawMarker: Boolean = true,
    ): Call<d0>

    @POST(PROXY_PATH)
    @Headers("Content-Type: application/json")
    fun getRallavikUrl(
        @Header("Authorization") authHeader: String,
        @Header("Mobile-Id") mobileId: String,
        @Query("url") restFullUrl: String,
        @Body request: RequestRallavikUrl
    ): Call<ResponseRallavikUrl>

    /**
     * Unlike most proxied calls it also sends Accept: application/json. The reply must be a JSON
     * array to map into List<ActiveRoomsResponse>.
     */
    @POST(PROXY_PATH)
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun findActiveRooms(
        @Header("Authorization") authHeader: String,
        @Header("Mobile-Id") mobileId: String,
        @Query("url") restFullUrl: String,
        @Body request: RequestFindActiveRooms
    ): Call<List<ActiveRoomsResponse>>

    @POST(PROXY_PATH)
    @Headers("Content-Type: application/json")
    fun deleteRoom(
        @Header("Authorization") authHeader: String,
        @Header("Mobile-Id") mobileId: String,
        @Query("url") restFullUrl: String,
        @Body request: RequestDeleteRoom
    ): Call<ResponseDeleteRoom>

    /**
     * Uses GET with no body, so the room must be identified inside restFullUrl. The result has the
     * same type that createRoomKeys returns.
     */
    @GET(PROXY_PATH)
    @Headers("Content-Type: application/json")
    fun getRoomKeys(
        @Header("Authorization") authHeader: String,
        @Header("Mobile-Id") mobileId: String,
        @Query("url") restFullUrl: String,
    ): Call<RoomKeyResponse>

    /**
     * Sends RequestMucId.mucId and maps the reply to the same RoomKeyResponse that getRoomKeys
     * uses.
     */
    @POST(PROXY_PATH)
    @Headers("Content-Type: application/json")
    fun createRoomKeys(
        @Header("Authorization") authHeader: String,
        @Header("Mobile-Id") mobileId: String,
        @Query("url") restFullUrl: String,
        @Body requestMucId: RequestMucId
    ): Call<RoomKeyResponse>

    /**
     * The reply is an o_2 (Gson JsonObject) tree, not a typed class. Retrofit sends each path
     * exactly as written, so this path has no trailing slash while resetPassword's has one.
     */
    @POST("/bsd/chat/rallavik-services/v1/forgotPassword")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun forgotPassword(@Body requestForgotPassword: RequestForgotPassword): Call<o_2>

    /**
     * Reuses RequestForgotPassword as its body, so the only field sent is email.
     */
    @POST("/bsd/chat/rallavik-services/v1/resetPassword/")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun resetPassword(@Body request: RequestForgotPassword): Call<o_2>

    /**
     * Also sends Accept: application/json and keeps the reply as an untyped o_2 JsonObject.
     */
    @POST(PROXY_PATH)
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun updateUserMucStatus(
        @Header("Authorization") authHeader: String,
        @Header("Mobile-Id") mobileId: String,
        @Query("url") restFullUrl: String,
        @Body requestUserMucStatus: RequestUserMucStatus
    ): Call<o_2>

    @POST(PROXY_PATH)
    @Headers("Content-Type: application/json")
    fun sendQrTokenByEmail(
        @Header("Authorization") authHeader: String,
        @Header("Mobile-Id") mobileId: String,
        @Query("url") restFullUrl: String,
        @Body sendQRCodeEmail: RequestSendQRCodeEmail
    ): Call<SendQRCodeEmailResponse>

    /**
     * The reply is mapped back into the same RequestPushNotificationEncrypted class that was sent,
     * so the server's JSON must use its field names.
     */
    @POST(PROXY_PATH)
    @Headers("Content-Type: application/json")
    fun sendPushNotification(
        @Header("Authorization") authHeader: String,
        @Header("Mobile-Id") mobileId: String,
        @Query("url") restFullUrl: String,
        @Body request: RequestPushNotificationEncrypted
    ): Call<RequestPushNotificationEncrypted>

    /**
     * Call<Void> discards the reply body, so only the status code tells whether the password
     * change succeeded.
     */
    @POST(PROXY_PATH)
    @Headers("Content-Type: application/json")
    fun setPassword(
        @Header("Authorization") authHeader: String,
        @Header("Mobile-Id") mobileId: String,
        @Query("url") restFullUrl: String,
        @Body passwordChangeRequest: RequestPasswordChange
    ): Call<Void>

    companion object {
        // Retrofit requires a base URL that ends in /. Every path above begins with /, so each one
        // resolves from the host root.
        const val BASE_URL = "https://api.chat-service.example/"
        // The shared path of all proxied calls: getUser, for example, becomes a GET to the base
        // host's /rest-proxy/restproxy/?url=<encoded target>.
        const val PROXY_PATH = "/rest-proxy/restproxy/"
    }
}

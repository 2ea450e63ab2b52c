/*
 * Wraps the messenger's REST backend in one shared ApiManager instance. It turns app actions into
 * asynchronous Retrofit calls and reports the outcomes through small callback interfaces, lambdas
 * or EventBus events. The constructor builds one OkHttp client, with 60-second timeouts and
 * TrustKit certificate pinning unless Hosts has an override, and one RestApi proxy that every
 * method reuses. Most methods read the account's user token from SessionHolder and the device id
 * from GeneralPreferences, pass both with a full path string to RestApi, and send nothing when no
 * token is present. Login, the password-recovery calls, getUserProfile, getAllRallavikModules and
 * changeSessionStatus work without the session token. Replies are delivered on the main looper,
 * and the only mutable state is the current query and the pending contact search kept for
 * cancellation.
 */
package com.rallavik.messenger.network.api

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.MucKeyRepository
import com.rallavik.messenger.chat.events.ContactsApiResponseList
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.eventbus.ContactsSearchCanceled
import com.rallavik.messenger.eventbus.ContactsSearchFailed
import com.rallavik.messenger.network.Hosts
import com.rallavik.messenger.network.ModuleInfo
import com.rallavik.messenger.network.api.requests.EncryptedData
import com.rallavik.messenger.network.api.requests.ExtraData
import com.rallavik.messenger.network.api.requests.ExtraParamsDTO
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
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.events.SessionHolder
import com.rallavik.messenger.utils.BackupUtils
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.ResponseBody
import okhttp3.OkHttpClient
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.datatheorem.android.trustkit.TrustKit

/**
 * The private constructor and the eager companion instance make this a single shared object.
 * Obtain it through instance or getInstance rather than building another, so the client setup in
 * init runs once.
 */
class ApiManager private constructor() {

    /**
     * Used by getUserProfile and getContact. onUserLoaded fires only for a successful reply that
     * has a body. Transport failures and non-2xx replies both map to onDataNotAvailable.
     */
    interface LoadUserCallback {
        fun onDataNotAvailable()
        fun onUserLoaded(user: UserApiResponse)
    }

    /**
     * Fed by getLicenseInfo. A non-2xx reply or a transport failure yields onDataNotAvailable, and
     * a 2xx reply with a body yields onLicenseLoaded.
     */
    interface LoadLicenseCallback {
        fun onDataNotAvailable()
        fun onLicenseLoaded(license: LicenseResponse)
    }

    /**
     * getAllRallavikModules calls onGetAllRallavikModules once per matching module, and onFailed
     * on a transport failure or a non-2xx reply.
     */
    interface RallavikModuleCallback {
        fun onFailed()
        fun onGetAllRallavikModules(moduleInfo: ModuleInfo)
    }

    /**
     * The single-string overload carries a generated code prefixed with "token:" from
     * createQrCode. The two-argument overload carries the jid and config returned when readQrCode
     * consumes a code. onQRCodeNotValid means the scanned text failed the local format check, and
     * no request was sent.
     */
    interface QRCodeLoadedCallback {
        fun onQRCodeLoaded(qrToken: String)
        fun onQRCodeLoaded(jid: String?, config: Int)
        fun onQRCodeNotValid()
        fun onQRCodeFailed()
    }

    /**
     * Answered by getJidKey. Once the request is sent, exactly one of these two methods runs,
     * because a 2xx reply without a body also counts as a load failure.
     */
    interface LoadedKeyCallback {
        fun onKeyLoadFailed()
        fun onKeyLoaded(key: String)
    }

    /**
     * Answered by sendQrCodeToEmail. On success it receives the qrToken from the reply body, and
     * on a non-2xx reply or a transport error it receives onSendFailed.
     */
    interface QRCodeSendToEmailCallback {
        fun onSendFailed()
        fun onSendSuccesfuly(qrToken: String)
    }

    /**
     * findActiveRooms passes the whole room list to onSuccess and calls onFailed for both
     * transport errors and error replies.
     */
    interface ActiveRoomsCallback {
        fun onFailed()
        fun onSuccess(response: List<ActiveRoomsResponse>)
    }

    /**
     * deleteParticipantFromRoom reports only the reply status, never the body contents.
     */
    interface DeleteRoomCallback {
        fun onFailed()
        fun onSuccess()
    }

    /**
     * login calls onPreviousActiveSession when the server's error message contains "401" and
     * onLoginFailedWithMessage for any other parsed message. It calls onLoginFailed for transport
     * errors, empty error bodies and bodies it cannot parse.
     */
    interface LoginCallback {
        fun onLoginFinished(loginResponse: LoginResponse)
        fun onLoginFailedWithMessage(message: String = "")
        fun onLoginFailed()
        fun onPreviousActiveSession()
    }

    /**
     * forgotPassword and resetPassword pass null on a transport failure. On an error reply they
     * pass the server's "message" text, or an empty string if that text could not be read.
     */
    interface ForgotPasswordCallback {
        fun onSuccess()
        fun onFailed(message: String?)
    }

    /**
     * Answered by changePassword, which maps any 2xx reply to onSuccessful.
     */
    interface ChangePasswordCallback {
        fun onSuccessful()
        fun onFailed()
    }

    /**
     * Answered by changeSessionStatus. A 2xx reply means the server accepted the logged-out
     * status.
     */
    interface SessionStatusCallback {
        fun onSessionStatusChanged()
        fun onFailed()
    }

    /**
     * Used by updateUserMucStatus, where any 2xx reply counts as success whatever JSON it carries.
     */
    interface GenericCallback {
        fun onSuccess()
        fun onFailed()
    }

    companion object {

        /**
         * Created when the class is first loaded, so the OkHttp and Retrofit setup in init runs
         * once for the process.
         */
        @JvmField val instance = ApiManager()

        /**
         * Java-friendly accessor that returns the same object as instance.
         */
        @JvmStatic fun getInstance() = instance

    }

    /**
     * Retrofit-generated proxy for RestApi. Every request in this class goes through it, so all
     * requests share the one OkHttp client and its timeouts and pinning.
     */
    private val restManager: RestApi
    private var currentQuery = ""
    /**
     * Holds the last call started by search, so a later short query can cancel it. It is replaced
     * on every long query and becomes null when no session token exists, in which case a following
     * short query has nothing to cancel.
     */
    private var searchCall: Call<ArrayList<UserApiResponse>>? = null

    init {

        // Hosts decides the real base URL, with this default given. The parsed host is the key
        // TrustKit uses to look up its pin configuration, so both pinning and the base URL come
        // from this one value.
        val url = URL(Hosts.restBaseUrl("https://messenger-backend.example/"))
        val host = url.host

        val builder = OkHttpClient.Builder()

        // Connect and read timeouts are 60 seconds each. A request that stalls past either one
        // ends in the callbacks' onFailure path.
        builder.connectTimeout(60, TimeUnit.SECONDS)
        builder.readTimeout(60, TimeUnit.SECONDS)

        // Pinned SSL socket factory and trust manager for the API host (the replacement set by
        // Hosts is plain http, so it has none)
        if (Hosts.override == null) builder.sslSocketFactory(TrustKit.getInstance().getSSLSocketFactory(host), TrustKit.getInstance().getTrustManager(host))

        // This one client backs every RestApi call made by the methods below.
        val okHttpClient = builder.build()

        val retrofitBuilder = Retrofit.Builder()
        // The URL above, so the calls go to the host the pinning is keyed on.
        retrofitBuilder.baseUrl(url.toString())
        retrofitBuilder.client(okHttpClient)
        // Gson maps JSON bodies to and from the request and response classes, including the
        // JsonObject and List reply types used below.
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create())
        // Answers reach the callbacks on the main thread, as Retrofit does on Android (the screens
        // the callbacks drive need it; Retrofit does not detect Android under a JVM host).
        retrofitBuilder.callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
        val retrofit = retrofitBuilder.build()

        // This is the only proxy created, and it is final, so changing the client setup needs a
        // new instance rather than a reconfiguration.
        restManager = retrofit.create(RestApi::class.java)
    }

    /**
     * Posts the request body to the active-rooms path with the session token and device id. A 2xx
     * reply whose body is null runs neither callback. With no session token, nothing is sent and
     * no callback runs.
     */
    fun findActiveRooms(requestFindActiveRooms: RequestFindActiveRooms, callback: ActiveRoomsCallback) {
        val authToken = SessionHolder.getSession().account?.userToken
        authToken?.let {

            restManager.findActiveRooms(it,
                    GeneralPreferences.instance.getMobileUuid(),
                    "/api/chat/rallavik-services/v1/muc/active/jid",
                    requestFindActiveRooms)?.enqueue(object : Callback<List<ActiveRoomsResponse>> {
                        override fun onFailure(call: Call<List<ActiveRoomsResponse>>, t: Throwable) {
                            callback.onFailed()
                        }

                        override fun onResponse(call: Call<List<ActiveRoomsResponse>>, response: Response<List<ActiveRoomsResponse>>) {

                            if (response.isSuccessful) {
                                response.body()?.let {
                                    callback.onSuccess(it)
                                }

                            } else {
                                callback.onFailed()
                            }

                        }
                    })
        }
    }


    /**
     * This uses the token passed in, not the session's, so it does not depend on a signed-in
     * account. For example, jid "user@host" gives the path
     * "/api/chat/rallavik-services/v1/jid/user@host/user/".
     */
    fun getUserProfile(userToken: String, jid: String, callback: LoadUserCallback) {

        restManager.getUser(userToken, GeneralPreferences.instance.getMobileUuid(), String.format("/api/chat/rallavik-services/v1/jid/%1\$s/user/", jid))
                .enqueue(object : Callback<UserApiResponse?> {

                    override fun onFailure(call: Call<UserApiResponse?>, t: Throwable) {
                        callback.onDataNotAvailable()

                        // Logs the call and the throwable at verbose level after the caller has
                        // been told.
                        Log.v("User Failure", "User onFailure: " + call + " : " + t)
                    }

                    override fun onResponse(call: Call<UserApiResponse?>, response: Response<UserApiResponse?>) {

                        // A 2xx reply with a null body runs neither callback, so callers waiting
                        // on this should not assume an answer arrives.
                        if (response.isSuccessful) {
                            val user = response.body()
                            user?.let {
                                callback.onUserLoaded(user)
                            }
                        } else {
                            callback.onDataNotAvailable()
                        }
                    }
                })
    }

    /**
     * Needs both an account jid and a user token, and the path is built from the bare jid. For
     * example, bare jid "a@host" gives ".../userOffline/jid/a@host/". Both reply handlers are
     * empty, so callers learn nothing of success or failure.
     */
    fun unrollFromPolice() {
        val userJid = SessionHolder.getSession().account?.jid
        userJid?.let { jid ->
            val authToken = SessionHolder.getSession().account?.userToken
            authToken?.let {
                restManager.unregisterUserFromPushService(it,
                        GeneralPreferences.instance.getMobileUuid(),
                        String.format("/api/chat/rallavik-services/v1/userOffline/jid/%1\$s/", jid.getBareJidString()))
            }?.enqueue(object : Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable) {}

                override fun onResponse(call: Call<Void>, response: Response<Void>) {}
            })
        }
    }

    /**
     * Sends the given status body to the muc user status path. Non-2xx replies and transport
     * failures both go to onFailed, and nothing runs when there is no session token.
     */
    fun updateUserMucStatus(requestUserMucStatus: RequestUserMucStatus, callback: GenericCallback) {
        val authToken = SessionHolder.getSession().account?.userToken
        authToken?.let {
            restManager.updateUserMucStatus(it,
                    GeneralPreferences.instance.getMobileUuid(),
                    "/api/chat/rallavik-services/v1/muc/user/status",
                    requestUserMucStatus)?.enqueue(object : Callback<JsonObject> {
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            callback.onFailed()

                        }

                        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                            if (response.isSuccessful) {
                                callback.onSuccess()
                            } else {
                                callback.onFailed()

                            }
                        }

                    })
        }
    }


    /**
     * The jid goes in the request body with module id 1, and the path is fixed.
     */
    fun getJidKey(jid: String, callback: LoadedKeyCallback) {
        val authToken = SessionHolder.getSession().account?.userToken
        authToken?.let {
            restManager.getJidKey(it,
                    GeneralPreferences.instance.getMobileUuid(),
                    "/api/chat/rallavik-services/v1/keys/public/userKey/jid/",
                    RequestUserKey(jid = jid, rallavikModuleId = 1))?.enqueue(object : Callback<UserKeyResponse> {
                        override fun onFailure(call: Call<UserKeyResponse>?, e: Throwable?) {
                            callback.onKeyLoadFailed()
                        }

                        override fun onResponse(call: Call<UserKeyResponse>?, response: Response<UserKeyResponse>) {
                            val responseBody = response.body()

                            // Unlike most methods here, a 2xx reply without a body is treated as a
                            // failure. That is why the callback always gets exactly one answer
                            // once the request is sent.
                            if (response.isSuccessful && responseBody != null) {
                                callback.onKeyLoaded(responseBody.publicKey)
                            } else {
                                callback.onKeyLoadFailed()
                            }
                        }

                    })
        }

    }


    /**
     * No session token is needed. Only modules whose uuid equals the literal below are reported,
     * so onGetAllRallavikModules may run zero or several times. If none match, no callback runs.
     */
    fun getAllRallavikModules(callback: RallavikModuleCallback) {
        restManager.getAllRallavikModules().enqueue(object : Callback<List<ModuleInfo>> {

            override fun onFailure(call: Call<List<ModuleInfo>>, t: Throwable) {
                callback.onFailed()
            }

            override fun onResponse(call: Call<List<ModuleInfo>>, response: Response<List<ModuleInfo>>) {

                if (response.isSuccessful) {
                    response.body()?.let {
                        // Collects the positions whose uuid equals the literal, then reports each
                        // matching element in list order. For example, a list of three modules
                        // with two matches gives two calls.
                        val indexes = it.indices.filter { index -> it[index].uuid == "YOUR_MODULE_UUID" }
                        indexes.forEach { index ->
                            callback.onGetAllRallavikModules(it[index])
                        }
                    }
                } else {
                    // An error reply is reported here. A 2xx reply with no matching modules or
                    // with a null body reports nothing.
                    callback.onFailed()
                }
            }
        })
    }

    /**
     * This call sends no session token or device id, only the user name (as email) with module id 1
     * and loggedStatus false, which ends the user's active session on the server.
     */
    fun changeSessionStatus(username: String, callback: SessionStatusCallback) {
        val params = RequestSessionStatus(rallavikModulesId = 1,
                loggedStatus = false, email = username)
        restManager.changeSessionStatus(sessionStatus = params).enqueue(object : Callback<Any> {

            override fun onFailure(call: Call<Any>, t: Throwable) {
                callback.onFailed()
            }

            override fun onResponse(call: Call<Any>, response: Response<Any>) {

                if (response.isSuccessful) {
                    callback.onSessionStatusChanged()
                } else {
                    callback.onFailed()
                }
            }

        })

    }

    /**
     * The account display name is formatted into the byEmail path with allLicense=true. For
     * example, display name "ann@corp" gives ".../byEmail/ann@corp/user/?allLicense=true". Nothing
     * is sent when there is no session token.
     */
    fun getLicenseInfo(callback: LoadLicenseCallback) {
        val authToken = SessionHolder.getSession().account?.userToken
        authToken?.let {
            restManager.getLicense(it,
                    GeneralPreferences.instance.getMobileUuid(),
                    String.format("/api/chat/rallavik-services/v1/byEmail/%1\$s/user/?allLicense=%2\$s", SessionHolder.getSession().account?.displayName, true))
                    .enqueue(object : Callback<LicenseResponse?> {

                        override fun onFailure(call: Call<LicenseResponse?>?, t: Throwable?) {
                            callback.onDataNotAvailable()
                        }

                        override fun onResponse(call: Call<LicenseResponse?>?, response: Response<LicenseResponse?>) {

                            if (response.isSuccessful) {
                                response.body()?.let {
                                    callback.onLicenseLoaded(it)
                                }
                            } else {
                                callback.onDataNotAvailable()
                            }
                        }
                    })
        }

    }


    /**
     * Requests an OwnerLogin access link for the signed-in account. The lambda runs only with a
     * non-null redirectUrl from a 2xx reply. Error replies and transport failures produce no call
     * at all, so callers must not wait on it.
     */
    fun getRallavikUrl(callback: (url: String) -> Unit) {
        val authToken = SessionHolder.getSession().account
        authToken?.let { it ->
            val request = RequestRallavikUrl(accessType = "OwnerLogin",
                    email = it.displayName ?: "",
                    rallavikModuleId = 1)

            // The account's display name is the email in the request, or an empty string when it
            // is null. String.format with no arguments returns the path unchanged.
            restManager.getRallavikUrl(it.userToken,
                    GeneralPreferences.instance.getMobileUuid(),
                    String.format("/api/chat/rallavik-services/v1/access/generate"), request).enqueue(object : Callback<ResponseRallavikUrl?> {

                        override fun onResponse(call: Call<ResponseRallavikUrl?>, response: Response<ResponseRallavikUrl?>) {

                            if (response.isSuccessful) {
                                response.body()?.let { responseBody ->
                                    responseBody.redirectUrl?.let {
                                        callback(it)
                                    }
                                }
                            }
                        }

                        override fun onFailure(call: Call<ResponseRallavikUrl?>?, t: Throwable) {}
                    })

        }

    }

    /**
     * Fetches a map tile for the given latitude and longitude and decodes the raw body bytes into
     * a Bitmap with BitmapFactory. The lambda runs only for a 2xx reply with a body, and every
     * failure is silent.
     */
    fun getLocation(lat: Float, lon: Float, callback: (b: Bitmap) -> Unit) {
        val userToken = SessionHolder.getSession().account?.userToken
        userToken?.let { it ->
            restManager.getLocation(it,
                    GeneralPreferences.instance.getMobileUuid(),
                    "/api/chat/rallavik-services/v1/maps/tiles/", lat, lon).enqueue(object : Callback<ResponseBody?> {

                        override fun onResponse(call: Call<ResponseBody?>?, response: Response<ResponseBody?>) {

                            if (response.isSuccessful) {
                                if (response.body() != null) {

                                    // bytes() reads the whole body into memory and consumes it, so
                                    // the body cannot be read a second time.
                                    response.body()?.bytes()?.let { src ->
                                        callback(BitmapFactory.decodeByteArray(src, 0, src.size))

                                    }
                                }
                            }
                        }

                        override fun onFailure(call: Call<ResponseBody?>?, t: Throwable?) {}
                    })
        }
    }

    /**
     * Uses the same path and reply handling as getUserProfile, but takes the token from the
     * session, so it sends nothing when no account is signed in.
     */
    fun getContact(jid: String, organizationId: Int, callback: LoadUserCallback) {
        val userToken = SessionHolder.getSession().account?.userToken

        userToken?.let {
            restManager.getUser(userToken!!, GeneralPreferences.instance.getMobileUuid(), String.format("/api/chat/rallavik-services/v1/jid/%1\$s/user/", jid))
                    .enqueue(object : Callback<UserApiResponse?> {

                        override fun onFailure(call: Call<UserApiResponse?>, t: Throwable) {
                            callback.onDataNotAvailable()
                        }

                        override fun onResponse(call: Call<UserApiResponse?>, response: Response<UserApiResponse?>) {
                            if (response.isSuccessful) {
                                response.body()?.let {
                                    callback.onUserLoaded(it)
                                }
                            } else {
                                callback.onDataNotAvailable()
                            }

                        }
                    })
        }


    }

    /**
     * The module number 1 is formatted into the path, giving
     * "/api/chat/rallavik-services/v1/muc/rallaVikModule/1". The body carries "chat", the group name and
     * both JIDs.
     */
    fun deleteParticipantFromRoom(groupName: String, jidRequest: String, jidToKick: String, callback: DeleteRoomCallback) {
        // Positional fields are the literal "chat", the group name, the requesting jid and the jid
        // to remove from the room.
        val params = RequestDeleteRoom("chat", groupName, jidRequest, jidToKick)

        val userToken = SessionHolder.getSession().account?.userToken
        userToken?.let { it ->
            val uuid = GeneralPreferences.instance.getMobileUuid()
            restManager.deleteRoom(userToken!!, uuid, String.format("/api/chat/rallavik-services/v1/muc/rallaVikModule/%1\$s", 1), params)?.enqueue(object : Callback<ResponseDeleteRoom> {

                override fun onFailure(call: Call<ResponseDeleteRoom>, t: Throwable) {
                    callback.onFailed()
                }

                override fun onResponse(call: Call<ResponseDeleteRoom>, response: Response<ResponseDeleteRoom>?) {
                    // Any 2xx reply counts as a successful removal. The reply body is not
                    // inspected.
                    if (response?.isSuccessful!!) {
                        callback.onSuccess()
                    } else {
                        callback.onFailed()
                    }
                }

            })
        }


    }

    /**
     * Sends config, jid and the address that should receive the code. onSendSuccesfuly receives
     * the qrToken from the reply body. A 2xx reply with a null body runs no callback.
     */
    fun sendQrCodeToEmail(config: Int, jid: String, verificationEmail: String, callback: QRCodeSendToEmailCallback) {
        val params = RequestSendQRCodeEmail(config, jid, verificationEmail)
        val userToken = SessionHolder.getSession().account?.userToken
        userToken?.let { it ->
            val uuid = GeneralPreferences.instance.getMobileUuid()
            restManager.sendQrTokenByEmail(it,
                    uuid,
                    "/api/chat/rallavik-services/v1/access/qrToken/sendByMail/",
                    params)?.enqueue(object : Callback<SendQRCodeEmailResponse?> {
                        override fun onFailure(call: Call<SendQRCodeEmailResponse?>?, t: Throwable?) {
                            callback.onSendFailed()

                        }

                        override fun onResponse(call: Call<SendQRCodeEmailResponse?>, response: Response<SendQRCodeEmailResponse?>) {
                            if (response.isSuccessful) {
                                response.body()?.let {
                                    callback.onSendSuccesfuly(it.qrToken)
                                }
                            } else {
                                callback.onSendFailed()
                            }
                        }

                    })

        }
    }

    /**
     * Asks the server for a new QR token for the jid and config, with an empty string as the
     * middle field. The returned token is prefixed with "token:" before it is handed over, and
     * that six-character marker is what readQrCode checks for.
     */
    fun createQrCode(jid: String, config: Int, callback: QRCodeLoadedCallback) {

        val params = RequestQrCodeData(config, "", jid)

        val token = SessionHolder.getSession().account?.userToken
        token?.let { it ->
            val uuid = GeneralPreferences.instance.getMobileUuid()
            restManager.newToken(it, uuid, "/api/chat/rallavik-services/v1/access/qrToken/", params)?.enqueue(object : Callback<QrCodeDataResponse?> {
                override fun onResponse(call: Call<QrCodeDataResponse?>, response: Response<QrCodeDataResponse?>) {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            callback.onQRCodeLoaded("token:" + it.qrToken)
                        }
                    } else {
                        callback.onQRCodeFailed()
                    }
                }

                override fun onFailure(call: Call<QrCodeDataResponse?>?, t: Throwable?) {
                    callback.onQRCodeFailed()
                }
            })
        }
    }

    /**
     * Validates the scanned text locally before any request. It must be at least 26 characters
     * long and start with "token:". Otherwise onQRCodeNotValid runs and nothing is sent.
     */
    fun readQrCode(token: String, email: String, callback: QRCodeLoadedCallback) {

        if (token.length >= 26) {
            val tokenType = token.substring(0, 6)
            if (tokenType != "token:") { //token invalid
                callback.onQRCodeNotValid()
            } else {
                // Keeps exactly the 20 characters after the marker and drops anything past
                // position 26. For example, "token:" followed by 25 characters sends only the
                // first 20 of those 25.
                val tokenResponse = token.substring(6, 26)
                // An empty email falls back to a fixed verification address, so the consume
                // request always carries one.
                var params = if (email != "") {
                    RequestQrCodeConsume(token = tokenResponse,
                            verificationEmail = email)
                } else {
                    RequestQrCodeConsume(token = tokenResponse,
                            verificationEmail = "qr@company.example")
                }

                val userToken = SessionHolder.getSession().account?.userToken
                userToken?.let { it ->
                    val uuid = GeneralPreferences.instance.getMobileUuid()
                    // Nothing is sent when no session token exists, even though the scanned text
                    // passed validation.
                    restManager.consumeToken(userToken, uuid,
                            "/api/chat/rallavik-services/v1/access/qrToken/consume/", params)?.enqueue(object : Callback<QrCodeConsumeResponse?> {

                                override fun onFailure(call: Call<QrCodeConsumeResponse?>, t: Throwable) {
                                    Logger.d("QR code service failed with exception  [${t.localizedMessage}]")
                                    callback.onQRCodeFailed()
                                }

                                override fun onResponse(call: Call<QrCodeConsumeResponse?>, response: Response<QrCodeConsumeResponse?>) {
                                    Logger.d("READQR response successful ${response.isSuccessful}")

                                    if (response.isSuccessful) {
                                        response.body()?.let {
                                            if (response.isSuccessful) {
                                                // The jid and config go to the two-argument
                                                // onQRCodeLoaded. A reply whose nested jid is null
                                                // produces no callback.
                                                it.jid.jid?.let { jid ->
                                                    callback.onQRCodeLoaded(jid, it.config)
                                                }
                                            } else {
                                                callback.onQRCodeFailed()
                                            }
                                        }
                                    } else {
                                        callback.onQRCodeFailed()
                                    }

                                }

                            })

                }

            }

        } else { // token invalid
            callback.onQRCodeNotValid()
        }
    }

    /**
     * Asks the server to create keys for the room id. onKeysReady receives the key id together
     * with the public and private key from a 2xx reply.
     */
    fun createMucKeys(dialogId: String, callback: MucKeyRepository.KeyCallback) {
        val token = SessionHolder.getSession().account?.userToken
        token?.let {
            restManager.createRoomKeys(token,
                    GeneralPreferences.instance.getMobileUuid(),
                    "/api/chat/rallavik-services/v1/keys/mucKey/",
                    RequestMucId(mucId = dialogId))?.enqueue(object : Callback<RoomKeyResponse?> {

                        override fun onFailure(call: Call<RoomKeyResponse?>?, e: Throwable?) {
                            callback.onFailure()
                        }

                        override fun onResponse(call: Call<RoomKeyResponse?>, response: Response<RoomKeyResponse?>) {
                            if (response.isSuccessful) {
                                response.body()?.let {
                                    callback.onKeysReady(it.id, it.publicKey, it.privateKey)
                                }
                            } else {
                                callback.onFailure()
                            }
                        }
                    })
        }
    }

    /**
     * dialogId "42" gives the path "/api/chat/rallavik-services/v1/keys/muckey/mucId/42".
     */
    fun getMucKeys(dialogId: String, callback: MucKeyRepository.KeyCallback) {

        val token = SessionHolder.getSession().account?.userToken
        token?.let {

            restManager.getRoomKeys(token,
                    GeneralPreferences.instance.getMobileUuid(),
                    String.format("/api/chat/rallavik-services/v1/keys/muckey/mucId/%1\$s", dialogId))?.enqueue(object : Callback<RoomKeyResponse?> {

                        override fun onFailure(call: Call<RoomKeyResponse?>?, e: Throwable?) {
                            callback.onFailure()
                        }

                        // Same reply handling as createMucKeys: keys on a 2xx reply with a body,
                        // and onFailure on an error reply or a transport failure.
                        override fun onResponse(call: Call<RoomKeyResponse?>, response: Response<RoomKeyResponse?>) {
                            if (response.isSuccessful) {
                                response.body()?.let {
                                    callback.onKeysReady(it.id, it.publicKey, it.privateKey)
                                }
                            } else {
                                callback.onFailure()
                            }
                        }
                    })
        }
    }

    /**
     * Sends the room id through createRoomKeys to the mucKey path and reports the reply through
     * the same KeyCallback methods as createMucKeys.
     */
    fun deleteMucKeys(dialogId: String, callback: MucKeyRepository.KeyCallback) {

        val token = SessionHolder.getSession().account?.userToken
        token?.let {
            restManager.createRoomKeys(token, GeneralPreferences.instance.getMobileUuid(), "/api/chat/rallavik-services/v1/keys/mucKey/",
                    RequestMucId(mucId = dialogId))?.enqueue(object : Callback<RoomKeyResponse?> {

                        override fun onFailure(call: Call<RoomKeyResponse?>?, e: Throwable?) {
                            callback.onFailure()
                        }

                        override fun onResponse(call: Call<RoomKeyResponse?>, response: Response<RoomKeyResponse?>) {
                            if (response.isSuccessful) {
                                response.body()?.let {
                                    callback.onKeysReady(it.id, it.publicKey, it.privateKey)
                                }
                            } else {
                                callback.onFailure()
                            }
                        }
                    })
        }
    }

    /**
     * Sends the given jid exactly as passed, whereas unrollFromPolice uses the account's bare jid.
     * Results are only logged, so the caller gets no signal.
     */
    fun sendPushToPolice(jid: String) {
        val token = SessionHolder.getSession().account?.userToken
        token?.let {
            restManager.registerUserToPushService(token,
                    GeneralPreferences.instance.getMobileUuid(),
                    String.format("/api/chat/rallavik-services/v1/userOffline/jid/%1\$s/", jid))?.enqueue(object : Callback<Void> {

                        override fun onFailure(call: Call<Void>?, t: Throwable?) {
                            Logger.d("failed in subscribing a contact to police service. $t")
                        }

                        override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
                            Logger.d("subscribing a contact to police service.")
                        }
                    })
        }
    }

    /**
     * Builds the push body from the message. The dialog id serves both as the room jid and in the
     * extra params, the message id goes alongside it, and the already encrypted payload travels
     * inside EncryptedData.
     */
    fun sendPushNotification(chatMessage: ChatMessage, marketJid: String, encrypted: String,
                             valueEncryptedData: Int) {
        val extraParams = ExtraParamsDTO()
        extraParams.dialogId = chatMessage.dialogId
        extraParams.messageId = chatMessage.id
        val encryptedDto = EncryptedData()
        encryptedDto.pushNotificationEncryptedData = encrypted
        val extra = ExtraData()
        extra.roomJid = chatMessage.dialogId
        extra.encryptedData = encryptedDto
        // Falls back to the message owner's bare jid when no account jid is available.
        val userJid = SessionHolder.getSession().account?.jid?.getBareJidString()
                ?: chatMessage.messageOwner.getBareJidString()

        val body = RequestPushNotificationEncrypted(userJid, marketJid, "chat", extraParams, extra)

        val userToken = SessionHolder.getSession().account?.userToken
        userToken?.let {
            restManager.sendPushNotification(userToken, GeneralPreferences.instance.getMobileUuid(),
                    "/api/chat/rallavik-services/v1/user/xmppUser/sendPush/",
                    body)?.enqueue(object : Callback<RequestPushNotificationEncrypted> {

                        override fun onFailure(call: Call<RequestPushNotificationEncrypted>, t: Throwable) {
                            // Log in the background
                            doAsync {
                                Logger.d("onFailure() called with: call = [$call], t = [$t]")
                            }

                        }

                        override fun onResponse(call: Call<RequestPushNotificationEncrypted>,
                                                response: Response<RequestPushNotificationEncrypted>) {
                            // Only error replies are logged, because success needs no further
                            // action.
                            if (!response.isSuccessful) {
                                doAsync {
                                    Logger.d("onResponse() called with: call = [$call], response = [$response]")
                                }
                            }
                        }

                    })
        }
    }

    /**
     * Registers the notification token for the jid. function runs only after a 2xx reply, and
     * failures are ignored.
     */
    fun registerDevice(jid: String, token: String, function: () -> Unit) {

        val body = RequestDeviceRegistration(jid = jid, notificationToken = token)


        val userToken = SessionHolder.getSession().account?.userToken
        userToken?.let {
            restManager.registerDevice(userToken, GeneralPreferences.instance.getMobileUuid(),
                    "/api/chat/rallavik-services/v1/devicePush/",
                    body)?.enqueue(object : Callback<Void> {
                        override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
                            // The cast lets isSuccessful be read on the nullable response
                            // parameter.
                            if ((response as Response<*>).isSuccessful) {
                                function()
                            }
                        }

                        override fun onFailure(call: Call<Void>?, t: Throwable?) {

                        }

                    })
        }

    }

    /**
     * Sends the user id with the old and new passwords. Every outcome is logged, and any non-2xx
     * reply maps to onFailed.
     */
    fun changePassword(userId: Int, oldPassword: String, newPassword: String,
                       callback: ChangePasswordCallback) {

        val changePasswordRequest = RequestPasswordChange(userId, oldPassword, newPassword)

        val userToken = SessionHolder.getSession().account?.userToken
        userToken?.let {
            restManager.setPassword(userToken, GeneralPreferences.instance.getMobileUuid(),
                    "/api/chat/rallavik-services/v1/changePassword/",
                    changePasswordRequest)?.enqueue(object : Callback<Void> {

                        override fun onFailure(call: Call<Void>, t: Throwable) {
                            callback.onFailed()
                            Logger.d("onFailure() called with: call = [$call], t = [$t]")
                        }

                        override fun onResponse(call: Call<Void>, response: Response<Void>) {
                            Logger.d("onResponse() called with: call = [$call], response = [$response]")
                            if (response.isSuccessful) {
                                callback.onSuccessful()
                            } else {
                                callback.onFailed()
                            }
                        }
                    })
        }
    }

    /**
     * Needs no session. On an error reply, the "message" field is read from the JSON error body.
     * If reading or parsing throws an IOException or JSONException, the message stays an empty
     * string. Callers therefore get onFailed("") when the server answered without usable text, and
     * onFailed(null) only on a transport failure.
     */
    fun forgotPassword(requestForgotPassword: RequestForgotPassword, callback: ForgotPasswordCallback) {

        restManager.forgotPassword(requestForgotPassword).enqueue(object : Callback<JsonObject> {

            override fun onFailure(call: Call<JsonObject>?, e: Throwable?) {
                callback.onFailed(null)
            }

            override fun onResponse(call: Call<JsonObject>?, response: Response<JsonObject>) {

                if (response.isSuccessful) {
                    callback.onSuccess()
                } else {
                    var errorMessage = ""
                    try {
                        val errorBody = response.errorBody()!!
                        val error = errorBody.string()
                        if (error != null) {
                            val jsonObject = JSONObject(error)
                            errorMessage = jsonObject.getString("message")
                        } else {
                            //Default error
                            callback.onFailed(null)
                        }
                    } catch (e: IOException) {
                        e.message?.let { Logger.e(it) }
                    } catch (e: JSONException) {
                        e.message?.let { Logger.e(it) }
                    }

                    callback.onFailed(errorMessage)
                }
            }
        })

    }

    /**
     * Same handling as forgotPassword, including the empty-string message on an unreadable error
     * body, but the request goes through the reset endpoint.
     */
    fun resetPassword(requestForgotPassword: RequestForgotPassword, callback: ForgotPasswordCallback) {

        restManager.resetPassword(requestForgotPassword).enqueue(object : Callback<JsonObject> {

            override fun onFailure(call: Call<JsonObject>?, e: Throwable?) {
                callback.onFailed(null)
            }

            override fun onResponse(call: Call<JsonObject>?, response: Response<JsonObject>) {

                if (response.isSuccessful) {
                    callback.onSuccess()
                } else {
                    var errorMessage = ""
                    try {
                        val errorBody = response.errorBody()!!
                        val error = errorBody.string()
                        if (error != null) {
                            val jsonObject = JSONObject(error)
                            errorMessage = jsonObject.getString("message")
                        } else {
                            //Default error
                            callback.onFailed(null)
                        }
                    } catch (e: IOException) {
                        e.message?.let { Logger.e(it) }
                    } catch (e: JSONException) {
                        e.message?.let { Logger.e(it) }
                    }

                    callback.onFailed(errorMessage)
                }
            }
        })

    }

    /**
     * Ensures the device has an id, then sends the credentials. The login callback is chosen from
     * the reply status and the parsed error message.
     */
    fun login(userName: String, password: String, callback: LoginCallback) {

        // Generate a mobile UUID when none is stored yet
        val mobileUuid = GeneralPreferences.instance.getMobileUuid()
        // trim with it <= ' ' strips spaces and control characters, so a stored id of "   " also
        // counts as missing. The id is read again below, so the request carries the newly stored
        // value.
        if (mobileUuid.isEmpty() || mobileUuid.trim { it <= ' ' } == "") {
            GeneralPreferences.instance.setMobileUuid(BackupUtils.generateUuid())
        }

        // addonTypeId 1 and the device id travel with the credentials, and the user name is sent
        // as mail.
        val request = RequestLoginRequest(addonTypeId = 1,
                password = password,
                mail = userName,
                mobileId = GeneralPreferences.instance.getMobileUuid())

        restManager.rallavikMobileLogin(request).enqueue(object : Callback<LoginResponse?> {

            override fun onResponse(call: Call<LoginResponse?>?, response: Response<LoginResponse?>) {

                // A 2xx reply with a null body calls no method.
                if (response.isSuccessful) {
                    response.body()?.let {
                        callback.onLoginFinished(it)
                    }
                } else {
                    try {
                        val errorBody = response.errorBody()
                        val error = errorBody?.string()
                        if (error != null && error.isNotEmpty()) {
                            val jsonObject = JSONObject(error)
                            val errorMessage = jsonObject.getString("message")
                            // A message such as "Error 401: session active" maps to
                            // onPreviousActiveSession. Any text without "401" goes to
                            // onLoginFailedWithMessage.
                            if (errorMessage.contains("401")) {
                                callback.onPreviousActiveSession()
                            } else {
                                callback.onLoginFailedWithMessage(errorMessage)
                            }

                        } else {
                            callback.onLoginFailed()
                        }
                    } catch (e: Exception) {
                        // A missing message field or a body that is not JSON throws and ends here
                        // as a plain failure.
                        callback.onLoginFailed()
                    }

                }
            }

            override fun onFailure(call: Call<LoginResponse?>?, error: Throwable?) {
                callback.onLoginFailed()
            }


        })
    }

    /**
     * Results are posted on EventBus rather than to a callback. ContactsApiResponseList is posted
     * on success, ContactsSearchFailed with a localized text on error, and ContactsSearchCanceled
     * when a pending search is cancelled.
     */
    fun search(query: String, organizationId: Int) {
        currentQuery = query
        // Only queries of four or more characters are sent. For example, "abcd" starts a search
        // and "abc" cancels the previous one.
        if (query.length > 3) {
            val requestSearchUser = RequestSearchUser(organizationId = organizationId, rallavikModuleId = 1, wordToSearch = query)
            val userToken = SessionHolder.getSession().account?.userToken
            searchCall = userToken?.let {
                restManager.searchContact(userToken, GeneralPreferences.instance.getMobileUuid(),
                        "/api/chat/rallavik-services/v1/user/search/",
                        requestSearchUser)
            }
            searchCall?.enqueue(object : Callback<ArrayList<UserApiResponse>?> {

                override fun onFailure(call: Call<ArrayList<UserApiResponse>?>?, t: Throwable) {
                    // A cancelled call also arrives in onFailure. Returning early keeps a cancel
                    // from being reported as a failure, because the cancel branch posts its own
                    // event.
                    if (call?.isCanceled == true) return
                    val errorSearchMessage = "${ApplicationSingleton.instance.resources.getString(R.string.ApiManagerErrorSearchFailed)}"
                    EventBus.getDefault().post(ContactsSearchFailed(errorSearchMessage))
                }

                override fun onResponse(call: Call<ArrayList<UserApiResponse>?>?, response: Response<ArrayList<UserApiResponse>?>) {
                    val searchedUsers = response.body()
                    // A 2xx reply with a null body is reported as a failed search.
                    if (response.isSuccessful && searchedUsers != null) {
                        EventBus.getDefault().post(ContactsApiResponseList(searchedUsers))
                    } else {
                        val errorSearchMessage = "${ApplicationSingleton.instance.resources.getString(R.string.ApiManagerErrorSearchFailed)}"
                        EventBus.getDefault().post(ContactsSearchFailed(errorSearchMessage))
                    }

                }
            })
        } else {
            //the search text has 3 characters or fewer, so cancel the running search

            searchCall?.let {
                // ContactsSearchCanceled is posted whenever searchCall is non-null, even if that
                // call had already finished and delivered its result.
                it.cancel()
                EventBus.getDefault().post(ContactsSearchCanceled())
            }
        }

    }
}

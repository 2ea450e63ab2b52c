package com.rallavik.messenger.network.api

import com.rallavik.messenger.network.Hosts
import com.rallavik.messenger.network.api.requests.RequestLoginRequest
import com.rallavik.messenger.network.api.requests.RequestSessionStatus
import java.io.File
import java.net.Socket
import java.util.UUID
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Login against the REST replacement (stubs/backend/server.py) through RestApi and the request and
 * response classes, on the base URL the Hosts setting gives (as ApiManager builds it). Starts the
 * replacement when hosts/start.sh has not.
 */
class RestLoginTest {
    /**
     * Holds the process only when this class launched it. If it is null, an already running server
     * was reused, and stop() leaves that server alone.
     */
    companion object {
        private var server: Process? = null

        /**
         * Runs once, on the test's first use of api. An existing Hosts.override is kept as it is.
         */
        private val api: RestApi by lazy {
            if (Hosts.override == null) System.setProperty(Hosts.PROPERTY, "127.0.0.1")
            if (!answers()) {
                server = ProcessBuilder("python3", "stubs/backend/server.py", "--port", "${Hosts.REST_PORT}")
                        .redirectOutput(File("target/rest-replacement.log")).redirectErrorStream(true).start()
                // Waits at most 100 × 100 ms, about 10 s. If the server still does not answer, the
                // loop just ends and the first request fails instead.
                for (i in 1..100) { if (answers()) break; Thread.sleep(100) }
            }
            // Gson decodes the bodies into the response classes read below (userWebLogin, jids,
            // hasLicense, license).
            Retrofit.Builder().baseUrl(Hosts.restBaseUrl("https://messenger-backend.example/"))
                    .addConverterFactory(GsonConverterFactory.create()).build().create(RestApi::class.java)
        }

        /**
         * A bare TCP connect probe. It returns true once anything accepts on REST_PORT, and any
         * exception, such as a refused connection, counts as not up yet.
         */
        private fun answers() = try { Socket(Hosts.override, Hosts.REST_PORT).close(); true } catch (e: Exception) { false }

        @AfterClass @JvmStatic
        fun stop() { server?.destroy() }
    }

    private val email = "carol@company.example"
    /**
     * A fresh id on each run, so this device's session is distinct from the "other-device" login
     * below.
     */
    private val mobileId = UUID.randomUUID().toString()

    @Test
    fun goodPasswordSignsInWithoutLicenceWrongPasswordIsRefused() {
        // End any session left by an earlier run, as LoginPresenter.refreshSession does.
        assertEquals(200, api.changeSessionStatus(RequestSessionStatus(email, false, 1)).execute().code())

        // The wrong-password refusal is a 401 whose message lacks "401". That is how it differs
        // from the active-session refusal checked further down.
        val wrong = api.rallavikMobileLogin(RequestLoginRequest(1, "not-her-password", email, mobileId)).execute()
        assertEquals(401, wrong.code())
        val message = JSONObject(wrong.errorBody()!!.string()).getString("message")
        assertFalse("a wrong password must not read as another device's session", message.contains("401"))

        // Same id and right password: the server returns a token and one jid, with hasLicense
        // false and no licence.
        val login = api.rallavikMobileLogin(RequestLoginRequest(1, "carol-pass-1", email, mobileId)).execute().body()!!
        val token = login.userWebLogin?.token
        assertNotNull(token)
        assertEquals("carol@xmpp-service", login.jids?.single()?.jid)
        assertEquals(false, login.hasLicense)
        assertNull(login.license)

        // Another device is told of the active session ("401" in the message).
        val other = api.rallavikMobileLogin(RequestLoginRequest(1, "carol-pass-1", email, "other-device")).execute()
        assertFalse(other.isSuccessful)
        // While this session is open, the second id is refused and the message carries "401".
        assert(JSONObject(other.errorBody()!!.string()).getString("message").contains("401"))

        // The licence is always refused, and a wrong token gets no answer at all.
        val path = "/api/chat/rallavik-services/v1/byEmail/$email/user/?allLicense=true"
        // getLicense takes the token, the mobile id and the full path with the email in it.
        val licence = api.getLicense(token!!, mobileId, path).execute().body()!!.license!!
        assertEquals(false, licence.active)
        assertEquals("Blocked", licence.licenseStatus?.description)
        // An unknown token gets 401 with no body to parse.
        assertEquals(401, api.getLicense("forged", mobileId, path).execute().code())

        assertEquals(200, api.changeSessionStatus(RequestSessionStatus(email, false, 1)).execute().code())
        // Once the session is closed, the token from the sign-in above is rejected as well.
        assertEquals(401, api.getLicense(token, mobileId, path).execute().code())
    }
}

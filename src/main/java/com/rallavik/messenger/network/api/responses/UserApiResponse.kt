/*
 * Holds a user record that Gson fills from JSON, mapping each server key to a mostly nullable
 * property, plus a derived full name; being Serializable lets it go through Java serialization.
 */
package com.rallavik.messenger.network.api.responses

import com.google.gson.annotations.SerializedName as c
import java.io.Serializable

class UserApiResponse : Serializable {
    @c("appcompany")
    var appCompany: Int? = null

    @c("appid")
    var appId: Int? = null

    /**
     * Typed as Any?, so Gson fills it with whatever JSON shape arrives, such as a map, a number or
     * a string.
     */
    @c("availableStatus")
    var availableStatus: Any? = null

    /**
     * Read from the birthdateSt key and kept as an unparsed string.
     */
    @c("birthdateSt")
    var birthdate: String? = null

    @c("createdBy")
    var createdBy: String? = null

    @c("email")
    var email: String? = null

    @c("facebookId")
    var facebookId: String? = null

    @c("firstName")
    var firstName: String? = null

    /**
     * Has no backing field, so Gson neither reads nor writes it; each access joins the two name
     * fields with one space.
     */
    val fullName: String
        get() = "$firstName $lastName"

    @c("geoposition")
    var geoposition: Any? = null

    @c("hasBsdapInstalled")
    var hasBsdapInstalled: String? = null

    @c("isEnabled")
    var isEnabled: String? = null

    @c("jid")
    var jid: Jids? = null

    @c("jids")
    var jids: List<Jids>? = null

    @c("lastName")
    var lastName: String? = null

    @c("login")
    var login: String? = null

    @c("modifiedAt")
    var modifiedAt: Any? = null

    @c("modifiedBy")
    var modifiedBy: Any? = null

    @c("pass")
    var pass: String? = null

    @c("platform")
    var platform: Int? = null

    @c("publickey")
    var publicKey: String? = null

    @c("pushToken")
    var pushToken: Any? = null

    @c("twitterId")
    var twitterId: String? = null

    /**
     * Inferred as Int with a default of 0, so a reply without userId leaves it at 0.
     */
    @c("userId")
    var userId = 0

    /**
     * Read from the cellPhoneNumber key; it starts as an empty string rather than null, though it
     * can still be set to null.
     */
    @c("cellPhoneNumber")
    var mobilePhone: String? = ""

}

/*
 * Carries the user record returned by login: profile and contact details, role and status ids, key
 * strings, the JIDs list, and the nested license and web-login objects. Every field is nullable
 * and starts null, so any key the server omits stays null, and readers must check each field
 * before use.
 */
package com.rallavik.messenger.network.api.responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LoginResponse {
    @SerializedName("cellPhoneNumber")
    @Expose
    var cellPhoneNumber: String? = null

    @SerializedName("email")
    @Expose
    var email: String? = null

    @SerializedName("enabled")
    @Expose
    var enabled: Boolean? = null

    @SerializedName("firstName")
    @Expose
    var firstName: String? = null

    /**
     * A separate flag from license. Gson sets each from its own key, and neither is derived from
     * the other.
     */
    @SerializedName("hasLicense")
    @Expose
    var hasLicense: Boolean? = null

    /**
     * Parsed into Jid, not the Serializable Jids type.
     */
    @SerializedName("jids")
    @Expose
    var jids: List<Jid>? = null

    @SerializedName("lastName")
    @Expose
    var lastName: String? = null

    @SerializedName("license")
    @Expose
    var license: License? = null

    @SerializedName("loggedOnDevice")
    @Expose
    var loggedOnDevice: Boolean? = null

    @SerializedName("modifiedAt")
    @Expose
    var modifiedAt: Long? = null

    @SerializedName("organizationId")
    @Expose
    var organizationId: Int? = null

    @SerializedName("phoneNumber")
    @Expose
    var phoneNumber: String? = null

    @SerializedName("privateKey")
    @Expose
    var privateKey: String? = null

    @SerializedName("publicKey")
    @Expose
    var publicKey: String? = null

    @SerializedName("roleId")
    @Expose
    var roleId: Int? = null

    @SerializedName("secondLastName")
    @Expose
    var secondLastName: String? = null

    @SerializedName("userId")
    @Expose
    var userId: Int? = null

    @SerializedName("userStatusId")
    @Expose
    var userStatusId: Int? = null

    /**
     * Parsed into UserWebLogin, using that class's own field mapping.
     */
    @SerializedName("userWebLogin")
    @Expose
    var userWebLogin: UserWebLogin? = null

    @SerializedName("username")
    @Expose
    var username: String? = null

    @SerializedName("uuid")
    @Expose
    var uuid: String? = null
}

/*
 * Wraps a bare XMPP JID so it can be compared, hashed and sent through an Android Parcel as its
 * string. The companion serves as the Parcelable creator and maps a full JID's resource, split on
 * "|", either to a JID on the fixed domain or to its leading part.
 */
package com.rallavik.messenger.xmpp

import android.os.Parcel
import android.os.Parcelable
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.EntityFullJid
import org.jxmpp.jid.Jid
import org.jxmpp.jid.impl.JidCreate

class JidRallavik() : Parcelable {
    /**
     * Set by every secondary constructor; an instance made with the bare no-arg constructor throws
     * UninitializedPropertyAccessException on first read.
     */
    lateinit var entityBareJid: EntityBareJid

    fun getBareJidString(): String {
        return entityBareJid.asEntityBareJidString() ?: ""
    }

    /** The same string, under the property name most callers read. */
    val bareJidString: String
        @JvmName("bareJidStringValue") get() = getBareJidString()
    val jidString: String
        get() = getBareJidString()

    constructor(jid: EntityBareJid) : this() {
        entityBareJid = jid
    }

    constructor(jid: String) : this() {
        entityBareJid = JidCreate.entityBareFrom(jid)
    }

    override fun equals(other: Any?): Boolean {
        return entityBareJid.asEntityBareJidString() == (other as JidRallavik).entityBareJid.asEntityBareJidString()
    }

    override fun hashCode(): Int {
        return entityBareJid.hashCode()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(entityBareJid.asEntityBareJidString())
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(parcel: Parcel) : this(parcel.readString()!!)

    companion object CREATOR : Parcelable.Creator<JidRallavik> {
        fun fromResource(from: EntityFullJid): JidRallavik {
            val resource = from.resourceOrEmpty
            if (resource.contains("|")) {
                val parts = resource.split("|")
                // For a resource like "abc|bob", parts[1] is "bob", giving bob on the fixed
                // domain; any text after a second "|" is dropped.
                return JidRallavik(parts[1] + "@xmpp-host.example")
            } else {
                return JidRallavik(resource.toString() + "@xmpp-host.example")
            }
        }

        fun parseResource(from: Jid): String {
            val resource = from.resourceOrEmpty
            if (resource.contains("|")) {
                val parts = resource.split("|")
                // For "abc|bob" this returns "abc"; a resource without "|", or the empty resource
                // of a bare JID, comes back whole.
                return parts[0]
            } else {
                return resource.toString()
            }
        }

        override fun createFromParcel(parcel: Parcel): JidRallavik {
            return JidRallavik(parcel)
        }

        override fun newArray(size: Int): Array<JidRallavik?> {
            return arrayOfNulls(size)
        }
    }
}

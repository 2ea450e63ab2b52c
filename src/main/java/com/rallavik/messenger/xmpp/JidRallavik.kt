package com.rallavik.messenger.xmpp

import android.os.Parcel
import android.os.Parcelable
import q.d.a.e_2
import q.d.a.f_2
import q.d.a.i_2
import q.d.a.j.d_2

/**
 * entityBareJid must be set before any member is used; the no-arg constructor leaves it unset and
 * access then throws.
 */
class JidRallavik() : Parcelable {
    lateinit var entityBareJid: e_2

    fun getBareJidString(): String {
        return entityBareJid.A() ?: ""
    }

    constructor(jid: e_2) : this() {
        entityBareJid = jid
    }

    constructor(jid: String) : this() {
        entityBareJid = d_2.c(jid)
    }

    override fun equals(other: Any?): Boolean {
        return entityBareJid.A() == (other as JidRallavik).entityBareJid.A()
    }

    override fun hashCode(): Int {
        return entityBareJid.hashCode()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the string form is stored; the Parcel constructor rebuilds through the String
        // constructor.
        dest.writeString(entityBareJid.A())
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(parcel: Parcel) : this(parcel.readString()!!)

    companion object CREATOR : Parcelable.Creator<JidRallavik> {
        // For "abc|42" the part after the first "|" gives "42@xmpp-host.example"; without "|" the
        // whole resource is used.
        fun fromResource(from: f_2): JidRallavik {
            val resource = from.e()
            if (resource.contains("|")) {
                val parts = resource.split("|")
                return JidRallavik(parts[1] + "@xmpp-host.example")
            } else {
                return JidRallavik(resource.toString() + "@xmpp-host.example")
            }
        }

        // Returns the segment before the first "|", e.g. "abc|42" gives "abc"; otherwise the whole
        // resource.
        fun parseResource(from: i_2): String {
            val resource = from.e()
            if (resource.contains("|")) {
                val parts = resource.split("|")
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

/*
 * Shows a list of users in a RecyclerView, one row each with full name, mobile number and an
 * avatar. setContacts replaces the whole list and redraws every row. bind fills the text at once
 * and shows a placeholder picture. It then loads the contact's vCard on a new background thread
 * over the shared XMPP connection and posts a shrunken avatar back to the row. Each holder
 * remembers the contact it last bound, so a late avatar for a row that was recycled to another
 * contact is dropped.
 */
package com.rallavik.messenger.contacts

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.network.api.responses.UserApiResponse
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.xmpp.ConnectionManager
import de.hdodenhof.circleimageview.CircleImageView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smackx.vcardtemp.VCardManager
import org.jxmpp.jid.impl.JidCreate

class ContactsAdapter : RecyclerView.Adapter<ContactsAdapter.ContactViewHolder>() {

    private var contacts = ArrayList<UserApiResponse>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_contact, parent, false)

        return ContactViewHolder(view)
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        val contact = contacts[position]
        holder.bind(contact)
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    fun setContacts(contacts : List<UserApiResponse>) {
        // The given list is copied, so later changes by the caller are not shown until setContacts
        // is called again.
        this.contacts = ArrayList(contacts)
        notifyDataSetChanged()
    }

    inner class ContactViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        /**
         * Written on the main thread in bind and read in the posted callback. It is compared by
         * identity, not equality.
         */
        private var boundContact: UserApiResponse? = null

        fun bind(contact: UserApiResponse) {
            boundContact = contact
            itemView.findViewById<TextView>(R.id.contact_username).text =
                    "${contact.firstName} ${contact.lastName}"
            val view = itemView.findViewById<TextView>(R.id.item_subtitle)
            // The subtitle is hidden in every row; only name and phone are shown.
            view.makeGone()
            itemView.findViewById<TextView>(R.id.item_mobile).text = "${contact.mobilePhone}"

            // The placeholder is set first so a recycled row does not keep showing the previous
            // contact's avatar while the new one loads.
            itemView.findViewById<CircleImageView>(R.id.contactAvatarView).setImageResource(R.drawable.no_picture)
            // Every bind starts its own thread, including rebinds while scrolling, because
            // loadVCard waits on the server and must stay off the main thread.
            Thread {
            try {
                val account = contact.jid
                val jid = JidCreate.entityBareFrom(account?.jid)
                val vCardManager = VCardManager.getInstanceFor(ConnectionManager.getInstance().connection)
                if(vCardManager != null) {
                    val vCard = vCardManager.loadVCard(jid)
                    val avatarBytes = vCard?.avatar
                    if (vCard != null && avatarBytes != null) {
                        val bitmap = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.size)
                        if (bitmap != null) {
                            val stream = ByteArrayOutputStream()
                            // The avatar is re-encoded as JPEG at quality 40, decoded again and
                            // then scaled to 40x40 pixels without filtering. For example, a
                            // 300x200 avatar ends up 40x40, so its aspect ratio is not kept.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream)
                            val byteArray = stream.toByteArray()
                            val compressedBitmap = BitmapFactory.decodeStream(ByteArrayInputStream(byteArray))
                            val scaled = Bitmap.createScaledBitmap(compressedBitmap, 40, 40, false)
                            // Views may only be touched on the main thread, so the result is
                            // posted to the row's view.
                            itemView.post {
                                // If the holder was rebound to another contact while loading, the
                                // bound contact is a different object and this avatar is
                                // discarded.
                                if (boundContact === contact) {
                                    itemView.findViewById<CircleImageView>(R.id.contactAvatarView)
                                            .setImageBitmap(scaled)
                                }
                            }
                        }
                    }
                }
            } catch (e: SmackException.NoResponseException) {
            } catch (e: XMPPException.XMPPErrorException) {
            } catch (e: SmackException.NotConnectedException) {
            } catch (e: java.lang.IllegalArgumentException) {
            } catch (e: InterruptedException) {
                // Only InterruptedException prints a trace; the other caught exceptions end the
                // thread quietly and leave the placeholder in place.
                e.printStackTrace()
            }
            }.start()
        }
    }
}

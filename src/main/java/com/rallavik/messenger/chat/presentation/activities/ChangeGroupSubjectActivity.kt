/*
 * Lets the user rename a group chat whose address is passed as an intent extra. onCreate parses
 * that string into a bare entity address and builds a presenter from it, the chat and group
 * managers and the activity. The presenter is handed back through onResult and started on each
 * onResume. It reports through the ChatListPresenter callbacks: onChatSelected fills the name
 * field, while the error, no-connection and success callbacks show a toast and close the screen.
 * The done menu item trims the typed name and passes it to the presenter only when something
 * remains.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.rallavik.messenger.R
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.chat.presentation.presenters.ChatTitlePresenter as ChangeGroupSubjectPresenter
import com.rallavik.messenger.chatview.ChatListPresenter
import com.rallavik.messenger.chatview.ChatTitleView
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.utils2.textAsString
import com.rallavik.messenger.xmpp.JidRallavik as ChatAddress
import com.rallavik.messenger.xmpp.xep0045.GroupChatManager
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.stringprep.XmppStringprepException

class ChangeGroupSubjectActivity : BaseActivity(), ChatListPresenter {

    /**
     * Nullable, so each use goes through a safe call or a null check.
     */
    private var nameEditText: EditText? = null
    /**
     * Declared lateinit: onResume reads it, so onResult must deliver the presenter before the
     * first resume or the access throws.
     */
    private lateinit var mPresenter: ChatTitleView

    /**
     * Fills the field with the current name and selects it so typing replaces it. It also caps
     * input at 30 characters and opens the keyboard.
     */
    override fun onChatSelected(name: String) {
        nameEditText?.setText(name)
        nameEditText?.selectAll()
        nameEditText?.requestFocus()
        nameEditText?.filters =
            arrayOf<InputFilter>(InputFilter.LengthFilter(30))
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(nameEditText, 0)
    }

    override fun onRefresh() {
        Toast.makeText(this, getString(R.string.ChangeGroupSubjectErrorFailedLoadGroup), Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun showNoConnection() {
        Toast.makeText(this, getString(R.string.ChangeGroupNoConnection), Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun showSubjectChanged() {
        Toast.makeText(this, getString(R.string.ChangeGroupSubjectNameChangeSuccessful), Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Unlike the other callbacks, this keeps the screen open and marks the field with an error.
     */
    override fun showNameRequired() {
        nameEditText?.error = getString(
            R.string.ChangeGroupSubjectErrorFieldRequired
        )
        nameEditText?.requestFocus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_change_group_subject)

        nameEditText = findViewById<EditText>(R.id.edit_group_name)
        val groupJid: String?
        val extras = intent.extras
        // The extra is required: start supplies it, and a missing extras bundle throws here.
        groupJid = extras!!.getString(EXTRA_GROUP_JID)
        // An unparseable address finishes the activity and returns before any presenter or toolbar
        // is set up.
        val chatJidFix: EntityBareJid = try {
            JidCreate.entityBareFrom(groupJid)
        } catch (e: XmppStringprepException) {
            e.printStackTrace()
            finish()
            return
        }

        val jid = ChatAddress(chatJidFix)
        // The constructed presenter is not kept here; the activity receives its presenter through
        // onResult.
        ChangeGroupSubjectPresenter(jid, ChatManager2.getInstance(), GroupChatManager.getInstance(), this)
            .also { setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))  }
            .also {
                supportActionBar?.apply {
                    setDisplayHomeAsUpEnabled(true)
                    setTitle(R.string.ChangeGroupSubjectNewGroupSubject)
                }
            }
    }

    override fun onResume() {
        super.onResume()
        mPresenter.start()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu is rebuilt from scratch each time and holds only the done action.
        menu.clear()
        val menuItemDone = menu.add(0, R.id.done, 0, R.string.ChangeGroupSubjectDone)
        menuItemDone.setIcon(R.drawable.ic_check_white_18dp)
        menuItemDone.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // Returning true makes the menu display.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.done -> {
                if (nameEditText != null) {
                    val text = nameEditText!!.textAsString()
                    val newGroupName: String
                    // Trim whitespace and control characters from both ends
                    var i = 0
                    var j = text.length - 1
                    // skipAll switches the loop from moving i forward over leading characters to
                    // moving j back over trailing ones; any character whose code is at or below a
                    // space counts as trimmable. Example: for "  ab \n", i stops at 2, then j
                    // drops from 5 to 3, giving "ab".
                    var skipAll = false
                    while (i <= j) {
                        val valueByte = text[if (!skipAll) i else j].toInt()
                        if (!skipAll) {
                            if (valueByte <= ' '.toInt()) {
                                i++
                            } else {
                                skipAll = true
                            }
                        } else {
                            if (valueByte <= ' '.toInt()) {
                                j--
                            } else {
                                break
                            }
                        }
                    }
                    // For blank input such as "   ", i passes j (3 > 2) and the subsequence is
                    // empty; for empty text j starts at -1 and the loop never runs. Both cases
                    // reach the toast below.
                    newGroupName = text.subSequence(i, j + 1).toString()
                    if (!TextUtils.isEmpty(newGroupName)) {
                        mPresenter.setChatTitle(newGroupName)
                        return true
                    } else {
                        Toast.makeText(this, R.string.ChangeGroupSubjectValidNameGroup, Toast.LENGTH_SHORT).show()
                        return true
                    }
                }
                // Returns true even when the field is missing, so the click is still consumed.
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only stores the presenter; starting it is left to onResume.
     */
    override fun onResult(presenter: ChatTitleView) {
        this.mPresenter = presenter
    }

    companion object {
        @Suppress("MemberVisibilityCanPrivate")
        const val EXTRA_GROUP_JID = "groupJid"

        /**
         * The dialog id is passed as the group address that onCreate parses.
         */
        fun start(context: Context, dialogId: String) {
            val intent = Intent(context, ChangeGroupSubjectActivity::class.java)
                .putExtra(EXTRA_GROUP_JID, dialogId)
            context.startActivity(intent)
        }
    }

}

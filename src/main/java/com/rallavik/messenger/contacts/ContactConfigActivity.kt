/*
 * Lets the user pick which profile fields go into a flags value saved for one contact, identified
 * by the jid extra that start() sets. onCreate builds a ContactPresenter for that jid, attaches
 * this activity as its SelectionView and hides the QR image and the share and send buttons. Each
 * onResume asks the presenter to refreshState, and setSelectionState writes the mail and cellphone
 * switches. Tapping done reaches clearSelection through the presenter's view, which packs the
 * switches into flags and passes them to saveNotificationMode before closing; onDestroy detaches
 * the view again.
 */
package com.rallavik.messenger.contacts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.Toast
import com.rallavik.messenger.R
import com.rallavik.messenger.contacts.selection.SelectionView
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils2.makeGone

class ContactConfigActivity : BaseActivity(), SelectionView {

    private lateinit var buttonShare: Button
    private lateinit var imageCodeQR: ImageView
    private lateinit var buttonSend: Button
    private lateinit var switchNickName: Switch
    private lateinit var switchName: Switch
    private lateinit var switchLastName: Switch
    private lateinit var switchMail: Switch
    private lateinit var switchCellphone: Switch
    private var refreshItem: MenuItem? = null
    /**
     * Bit set built in clearSelection from the switches right before it is handed to
     * saveNotificationMode.
     */
    private var flags:Int = 0
    private lateinit var mPresenter: ContactPresenter

    companion object {
        fun start(context: Context, jid: String) {
            val intent = Intent(context, ContactConfigActivity::class.java)
            intent.putExtra("jid", jid)
            context.startActivity(intent)
        }
    }

    private fun refreshSession() {
        // Looks the toolbar up by id, so this must run after setContentView in onCreate.
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            show()
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_share_code_qr)
        refreshSession()
        val jid = intent.getStringExtra("jid")
        // mPresenter must exist before onResume calls refreshState and before onDestroy detaches
        // it, so it is created here in onCreate.
        mPresenter = ContactPresenter(jid)
        mPresenter.setView(this)
        switchNickName = findViewById(R.id.switch_nickname)
        // The nickname, name and last-name switches are drawn at half opacity, while the mail and
        // cellphone switches keep full opacity.
        switchNickName.alpha = 0.5f
        switchName = findViewById(R.id.switch_name)
        switchName.alpha = 0.5f
        switchLastName = findViewById(R.id.switch_last_name)
        switchLastName.alpha = 0.5f
        switchMail = findViewById(R.id.switch_mail)
        switchCellphone = findViewById(R.id.switch_cellphone)
        buttonShare = findViewById(R.id.btnShareQR)
        buttonSend = findViewById(R.id.btnSendQR)
        val progressBar = findViewById<ProgressBar>(R.id.progress_qr)
        imageCodeQR = findViewById(R.id.image_code_qr)

        // The QR image and the share and send buttons start hidden, and nothing in this class
        // shows them again.
        imageCodeQR.makeGone()
        buttonSend.makeGone()
        buttonShare.makeGone()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val add = menu.add(0, R.id.done, 0, R.string.ChangeGroupSubjectDone)
        add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        add.setIcon(R.drawable.ic_check_white_18dp)
        add.setVisible(true)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        mPresenter.detachView()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
         return when (id) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.done -> {
                (mPresenter.view as SelectionView?)?.clearSelection()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Hides the refreshQR item if the menu holds one; otherwise findItem gives null and the
        // safe call does nothing.
        refreshItem = menu.findItem(R.id.refreshQR)
        refreshItem?.setVisible(false)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun clearSelection() {
        // When offline, nothing is saved and the activity stays open, so done can be tapped again
        // once connected.
        if (ChatUtils.helpers.isNetworkConnected()) {
            flags = 0
            // Flags start from 7; mail adds 16 and cellphone adds 8, so mail checked with
            // cellphone unchecked gives 7 | 16 = 23, and both checked give 31.
            flags = 7
            if (switchLastName.isChecked)
                flags = flags or 4
            if (switchMail.isChecked)
                flags = flags or 16
            if (switchCellphone.isChecked)
                flags = flags or 8
            mPresenter.saveNotificationMode(flags)
            Toast.makeText(this, R.string.ChatDetailDone, Toast.LENGTH_LONG).show()
            finish()
        } else {
            Toast.makeText(this, R.string.DialogsFragmentNoConnectionModeInternet, Toast.LENGTH_LONG).show()
        }
    }

    override fun setSelectionState(isMailSelected: Boolean, isPhoneSelected: Boolean) {
        // Only the mail and cellphone switches are set from outside; the other switches keep the
        // state the layout gives them.
        switchMail.isChecked = isMailSelected
        switchCellphone.isChecked = isPhoneSelected
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate, so the presenter is asked
        // for fresh state each time the screen comes back to the front.
        mPresenter.refreshState()
    }
}

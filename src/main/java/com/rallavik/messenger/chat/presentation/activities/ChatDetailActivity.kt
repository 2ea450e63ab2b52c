/*
 * Shows a contact's chat details screen and sends its taps to a ChatDetailsPresenter. onCreate
 * reads the target jid from the launch intent or saved state. It then inflates the layout and sets
 * up the toolbar, the presenter, the shared-element and explode transitions and the click
 * handlers, in that order. The presenter has this activity as its ChatInputView only between
 * onResume and onPause. The overridden view methods open other screens, show dialogs or fill the
 * profile views. An EventBus subscription, registered in onStart and removed in onDestroy, updates
 * the phone and email fields when shared info for the same jid arrives.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.app.Activity
import android.app.SharedElementCallback
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.transition.Explode
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatDependencies
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.call.notification.CallCountHelper
import com.rallavik.messenger.chat.media.MultimediaGridActivity
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.presentation.presenters.ChatDetailsPresenter
import com.rallavik.messenger.chatview.ChatInputView
import com.rallavik.messenger.chatview.ProfileViewModel
import com.rallavik.messenger.contacts.ContactConfigActivity
import com.rallavik.messenger.eventbus.SharedInfoViewModel
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.ui.components.SquareImageView
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.xmpp.JidRallavik

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements ChatInputView, but its overrides carry out detail-screen actions: several open other
 * activities, one shows a toast and one fills the profile section.
 */
class ChatDetailActivity : BaseActivity(), ChatInputView {


    /**
     * Set in verifyBundle before anything else reads it; on recreation the saved value replaces
     * the one from the intent.
     */
    private lateinit var jid: JidRallavik
    /**
     * Created in configPresenter; it stays uninitialized when verifyBundle fails, which is why
     * onDestroy checks isInitialized.
     */
    private lateinit var mPresenter: ChatDetailsPresenter


    /**
     * Opens the chat screen for the given chat and finishes this one, so back does not return
     * here.
     */
    override fun bindChat(rallavikChat: RallavikChat) {
        ChatActivity.start(this, rallavikChat)
        finish()
    }

    /**
     * Shows the upgrade-license toast; no input is cleared.
     */
    override fun clearInput() {
        Toast.makeText(this,R.string.ChatDetailUpGradeLicense,Toast.LENGTH_SHORT).show()
    }

    /**
     * Opens the media grid for the given id, together with this screen's bare jid and an empty
     * last argument.
     */
    override fun setInputText(id : String){
        MultimediaGridActivity.start(this, id, jid.bareJidString, "")
    }

    /**
     * Opens the contact settings screen for the jid passed in, not for the jid field.
     */
    override fun appendInputText(jid : String) {
        ContactConfigActivity.start(
            this,
            jid
        )
    }

    /**
     * Opens the self-destruction settings for the remote jid.
     */
    override fun showInputPresence(remoteJid : JidRallavik) {
        SelfDestructionActivity.start(this,remoteJid)
    }

    /**
     * Shows a single-choice dialog with the three notification levels and mode preselected; each
     * tap saves the choice at once, before Done is pressed.
     */
    override fun setInputMode(mode : Int) {
        // The index order here is the stored meaning of each value, and showNotificationOption
        // reads it back in the same order.
        val ratitems = arrayOfNulls<CharSequence>(3)
        ratitems[0] = getString(R.string.ChatDetailActionPublicNotifications)
        ratitems[1] = getString(R.string.ChatDetailActionSemiPrivateNotifications)
        ratitems[2] = getString(R.string.ChatDetailActionPrivateNotifications)
        val builder = AlertDialog.Builder(this)
        builder.setSingleChoiceItems(
            ratitems, mode
        ) { dialog, item ->
            var value = 0
            // 0 = public, 1 = semi-private, 2 = private
            value = when (item) {
                // Indexes outside 0..2 fall back to 0.
                0 -> 0
                1 -> 1
                2 -> 2
                else -> 0
            }
            // Stores the level for this jid through CallCountHelper; for example, tapping the
            // third row stores 2.
            CallCountHelper.setCount(
                value,
                jid
            )
        }
        // Done dismisses the dialog and asks the presenter to load the chat again, so the shown
        // option can be refreshed.
        builder.setPositiveButton(getString(R.string.ChatDetailDone), object :
            DialogInterface.OnClickListener {
            override fun onClick(arg0: DialogInterface, arg1: Int) {
                arg0.dismiss()
                mPresenter.loadChat()
            }
        })
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Fills the profile section from the model; the work is posted with runOnUiThread, so it runs
     * on the main thread whichever thread calls it.
     */
    override fun setInputListener(model : ProfileViewModel) {
        runOnUiThread {
                val block = findViewById<CardView>(ViewIds.block_add_cardview)
                // The add/block card is hidden whenever a profile is shown.
                block.makeGone()
                val cellphone_textView = findViewById<TextView>(ViewIds.cellphone_textView)
                cellphone_textView.text = model.cellphone
                val email_textView = findViewById<TextView>(ViewIds.email_textView)
                email_textView.text = model.email
                // A null photo falls back to the bundled no_picture drawable.
                if (model.photo != null) {
                    Glide.with(this)
                        .load(model.photo)
                        .into(findViewById<SquareImageView>(ViewIds.image))
                } else {
                    Glide
                        .with(this@ChatDetailActivity)
                        .load(R.drawable.no_picture)
                        .into(findViewById<SquareImageView>(ViewIds.image))
                }
                // The title is set only when configureToolbar has installed the support action
                // bar.
                if (supportActionBar != null) findViewById<CollapsingToolbarLayout>(ViewIds.collapsing_toolbar).title =
                    model.name
                val valuenumberFile = findViewById<TextView>(ViewIds.valuenumberFile)
                // Concatenation turns the count into text, so 7 becomes "7".
                valuenumberFile.text = "" + model.numSharedFiles
                // Both helpers leave their label unchanged for values they do not recognise.
                showNotificationOption(model.notificationType)
                showDestructionOption(model.privacyType)
                var lastConnection : String? = null
                lastConnection = model.lastConnection
                val status_textView = findViewById<TextView>(ViewIds.lastConnection_textView)
                status_textView.text = lastConnection
        }
    }

    /**
     * Finishes directly without calling the base implementation.
     */
    override fun onBackPressed() {
        finish()
    }

    companion object {

        /**
         * Puts the jid under the "jid" extra that verifyBundle reads back.
         */
        fun start(activity: Activity, jid: String) {
            val starter = Intent(
                activity,
                ChatDetailActivity::class.java
            )
            starter.putExtra("jid", jid)
            activity.startActivity(starter)
        }

        /**
         * Same as the other start, but passes the options bundle so the launch can use activity
         * transitions.
         */
        fun start(activity: Activity, options: ActivityOptionsCompat, jid: String) {
            val starter = Intent(
                activity,
                ChatDetailActivity::class.java
            )
            starter.putExtra("jid", jid)
            activity.startActivity(starter, options.toBundle())
        }
    }

    /**
     * Maps the privacy value to a label: -1 and 0 give none, 604801 and 604802 both give
     * read-n-go, and 1 through 604800 give self-destruction, so 3600 shows the self-destruction
     * text. Any other value leaves the label as it was.
     */
    private fun showDestructionOption(value : Int) {
        val none = getString(R.string.SelfDestructionLockOptionNone)
        val selfdestruction = getString(R.string.SelfDestructionLockOptionSelfdestruction)
        val readnGo = getString(R.string.SelfDestructionLockOptionReadNGo)
        if (value == (-1) || value == 0) {
            val valueDestruction = findViewById<TextView>(ViewIds.valueDestruction)
            valueDestruction.text = none
        } else if (value == 604801) {
            val valueDestruction = findViewById<TextView>(ViewIds.valueDestruction)
            valueDestruction.text = readnGo
        } else if (value == 604802) {
            val valueDestruction = findViewById<TextView>(ViewIds.valueDestruction)
            valueDestruction.text = readnGo
        } else if (value >= 1 && value < 604801) {
            val valueDestruction = findViewById<TextView>(ViewIds.valueDestruction)
            valueDestruction.text = selfdestruction
        }
    }

    /**
     * Uses the same 0, 1, 2 order as the dialog in setInputMode.
     */
    private fun showNotificationOption(value : Int) {
        val Private = getString(R.string.ChatDetailActionPrivateNotifications)
        val Semiprivate = getString(R.string.ChatDetailActionSemiPrivateNotifications)
        val Public = getString(R.string.ChatDetailActionPublicNotifications)
        when (value) {
            0 -> {
                val valueNotification = findViewById<TextView>(ViewIds.valueNotification)
                valueNotification.text = Public
            }
            1 -> {
                val valueNotification = findViewById<TextView>(ViewIds.valueNotification)
                valueNotification.text = Semiprivate
            }
            2 -> {
                val valueNotification = findViewById<TextView>(ViewIds.valueNotification)
                valueNotification.text = Private
            }
        }
    }

    /**
     * Holds the enter transition until setupTransition starts it; below Lollipop both steps are
     * skipped.
     */
    private fun postponeTransactionsIfNecessary() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            postponeEnterTransition()
        }
    }

    /**
     * Uses an explode as the return transition and keeps the status and navigation bar backgrounds
     * out of the animation. It then releases the enter transition that onCreate postponed.
     */
    private fun setupTransition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val explode = Explode()
            explode.excludeTarget(android.R.id.statusBarBackground, true)
            explode.excludeTarget(android.R.id.navigationBarBackground, true)
            window.returnTransition = explode
            startPostponedEnterTransition()
        }
    }
    /**
     * On Lollipop and above, assigns the transition names that shared-element transitions use to
     * match views.
     */
    private fun setSharedElementCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<TextView>(ViewIds.text_title).transitionName = "titletransition"
            findViewById<SquareImageView>(ViewIds.image).transitionName = "mAvatartransition"
            findViewById<Toolbar>(ViewIds.toolbar).transitionName = "toolbartransition"
            // The callback is built but not registered with the activity.
            val callback = object : SharedElementCallback() {
                override fun onMapSharedElements(
                    names: MutableList<String>,
                    sharedElements: MutableMap<String, View>
                ) {
                    // Each call rebuilds both the name list and the name-to-view map from the
                    // three views, dropping whatever entries were passed in.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        names.clear()
                        sharedElements.clear()


                        names.add(findViewById<TextView>(ViewIds.text_title).transitionName)
                        names.add(findViewById<SquareImageView>(ViewIds.image).transitionName)
                        names.add(findViewById<Toolbar>(ViewIds.toolbar).transitionName)

                        sharedElements.clear()
                        sharedElements.put(findViewById<TextView>(ViewIds.text_title).transitionName, findViewById<TextView>(ViewIds.text_title))
                        sharedElements.put(findViewById<Toolbar>(ViewIds.toolbar).transitionName, findViewById<Toolbar>(ViewIds.toolbar))
                        sharedElements.put(findViewById<SquareImageView>(ViewIds.image).transitionName, findViewById<SquareImageView>(ViewIds.image))
                    }
                }

            }
        }
    }

    /**
     * The names are set before setupTransition starts the postponed enter transition.
     */
    private fun setupTransactionsIfNecessary() {
            setSharedElementCallback()
            setupTransition()
    }

    /**
     * Installs the layout toolbar as the action bar and shows the up arrow, which
     * onOptionsItemSelected handles as home.
     */
    private fun configureToolbar() {
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Without extras the activity finishes and returns false, and onCreate stops before inflating
     * the layout. The extra must hold a "jid" string because of the !! calls, and after recreation
     * the saved jid wins over the one in the intent.
     */
    private fun verifyBundle(savedInstanceState: Bundle?):Boolean {
        if (intent.extras == null) {
            finish()
            return false
        }
        jid = JidRallavik(intent.extras!!.getString("jid")!!)
        if (savedInstanceState != null) jid = JidRallavik(savedInstanceState.getString("jid")!!)
        return true
    }

    /**
     * Builds the presenter for the bare jid from shared singletons. It also gives the collapsing
     * toolbar the Primary color for both its content scrim and its status bar scrim.
     */
    private fun configPresenter() {
        mPresenter = ChatDetailsPresenter(
            jid.bareJidString,
            ChatDependencies.getInstance(),
            SessionManager.SessionHolder.getInstance(),
            ChatRepository.factory.getInstance()
        )
        findViewById<CollapsingToolbarLayout>(ViewIds.collapsing_toolbar).setContentScrimColor(ContextCompat.getColor(this,R.color.Primary))
        findViewById<CollapsingToolbarLayout>(ViewIds.collapsing_toolbar).setStatusBarScrimColor(ContextCompat.getColor(this,R.color.Primary))
    }
    /**
     * The rows and the fab forward to the presenter; the add button gets a listener that does
     * nothing.
     */
    private fun configureOnClicks() {
        findViewById<LinearLayout>(ViewIds.linearFileShare).setOnClickListener {
            mPresenter.openMediaGallery()
        }
        findViewById<LinearLayout>(ViewIds.linearNotifications).setOnClickListener {
            mPresenter.loadPrivacy()
        }
        findViewById<LinearLayout>(ViewIds.linearMessageDuration).setOnClickListener {
            mPresenter.startConversation()
        }
        findViewById<TextView>(ViewIds.button_add).setOnClickListener(emptyClickListener)
        findViewById<FloatingActionButton>(ViewIds.fabIcon).setOnClickListener {
            mPresenter.onChatChanged(jid)
        }

        findViewById<TextView>(ViewIds.infoContact).setOnClickListener {
            mPresenter.showProfile()
        }
        // The block dialog shows the bare jid in its message, and both of its buttons use
        // listeners whose onClick does nothing.
        findViewById<TextView>(ViewIds.button_block).setOnClickListener { v ->
            val dlgAlert = AlertDialog.Builder(v.context)
            dlgAlert.setMessage(
                String.format(
                    getString(R.string.ChatDetailGroupChatDetailBlockAlert),
                    jid.bareJidString
                )
            )
            dlgAlert.setNegativeButton(
                getString(R.string.ChatDetailCancel),
                cancelClickListener
            )
            dlgAlert.setNeutralButton(
                getString(R.string.ChatDetailOK),
                okClickListener
            )
            dlgAlert.create().show()
        }
    }

    /**
     * Order matters here. The presenter needs the jid, the layout must be inflated before any
     * findViewById, and the enter transition is postponed before setupTransactionsIfNecessary
     * starts it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(!verifyBundle(savedInstanceState)) return
        setContentView(R.layout.layout_chat_detail)

        postponeTransactionsIfNecessary()
        configureToolbar()
        configPresenter()
        setupTransactionsIfNecessary()
        configureOnClicks()

    }
    /**
     * When verifyBundle finishes the activity inside onCreate, Android goes straight to onDestroy,
     * so mPresenter may never have been set; that is why the isInitialized check is needed.
     */
    override fun onDestroy() {
        super.onDestroy()

        // clean up the current presenter instance
        if (::mPresenter.isInitialized) mPresenter.onDetach()
        EventBus.getDefault().unregister(this)

    }

    /**
     * Home, the up arrow, finishes like back; other items go to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        val OK: Boolean
        when (id) {
            android.R.id.home -> {
                onBackPressed()
                OK = true
            }
            else -> OK = super.onOptionsItemSelected(item)
        }
        return OK
    }

    /**
     * The presenter has this activity as its view only while it is resumed.
     */
    override fun onPause() {
        super.onPause()
        mPresenter.detachView()
    }

    /**
     * Reattaches the view and reloads the chat on every resume, so coming back from the screens
     * opened here refreshes the details.
     */
    override fun onResume() {
        super.onResume()
        mPresenter.setView(this)
        mPresenter.loadChat()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the bare form is saved. verifyBundle rebuilds the JidRallavik from it.
        outState.putString("jid",jid.bareJidString)
    }

    /**
     * EventBus throws when the same subscriber registers twice. Since unregistering happens only
     * in onDestroy, a restart after onStop would otherwise register again.
     */
    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    /**
     * Runs on the main thread and acts only on events whose jid equals this screen's jid. A phone
     * that is empty or starts with "0", such as "0123", shows the not-available text, and so does
     * an empty email.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateContactSharedInfo(model: SharedInfoViewModel) {
        if (jid == model.jid) {
            if (!model.cellphone.isEmpty() && !model.cellphone.startsWith("0")) {

                findViewById<TextView>(ViewIds.cellphone_textView).text = model.cellphone

            } else {

                findViewById<TextView>(ViewIds.cellphone_textView).text =
                    ApplicationSingleton.getContext().getString(R.string.notAvailable)

            }
            if (model.email.isEmpty()) findViewById<TextView>(ViewIds.email_textView).text =
                ApplicationSingleton.getContext().getString(R.string.notAvailable)
            else findViewById<TextView>(ViewIds.email_textView).text = model.email
        }
    }

}

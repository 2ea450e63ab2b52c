/*
 * Shows the self-destruction settings for one chat, whose JID arrives as a parcelable intent
 * extra, and sends the user's choices to a SelfDestructPresenter. onCreate binds the views, builds
 * the presenter, attaches this activity as its view and asks it to load the chat's settings. The
 * DialogListener callbacks set the two subtitles, show or hide the timer row, and open the option
 * and lifetime dialogs. Lifetimes move between two encodings: picker positions 0..20, and stored
 * values where -1 means infinite, 1..15 are kept as-is, and 30, 60, 3600, 86400 and 604800 stand
 * for positions 16..20.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.presentation.presenters.SelfDestructPresenter
import com.rallavik.messenger.cache.ChatDependencies
import com.rallavik.messenger.chat.callbacks.DialogListener
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.events.SessionHolder
import com.rallavik.messenger.ui.components.NumberPicker
import com.rallavik.messenger.utils.ChatUtils as FileUtils
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import com.rallavik.messenger.xmpp.JidRallavik
import kotlin.jvm.internal.Ref

class SelfDestructionActivity : BaseActivity(), DialogListener {

    /**
     * Use this to open the screen, because onCreate force-unwraps the "dialogId" extra and crashes
     * if it is missing.
     */
    companion object Launcher {
        fun start(activity: Activity, remoteJid: JidRallavik) {
            val intent = Intent(activity, SelfDestructionActivity::class.java)
            intent.putExtra("dialogId", remoteJid)
            activity.startActivity(intent)
        }
    }

    private lateinit var remoteJid: JidRallavik
    private var destOption: LinearLayout? = null
    private var timerOption: LinearLayout? = null
    private var destSubtitle: TextView? = null
    private var timerSubtitle: TextView? = null
    private var presenter: SelfDestructPresenter? = null

    /**
     * Needs setContentView to have run first, because the toolbar is looked up in the inflated
     * layout; the up arrow it enables is handled in onOptionsItemSelected.
     */
    private fun refreshSession() {
        setSupportActionBar(this.findViewById(R.id.toolbar))
        supportActionBar?.apply {
            show()
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
    }

    /**
     * Opens a picker preset to the current lifetime e. A value outside the listed cases, such as
     * 45, matches no branch, so this code never sets the picker's position.
     */
    override fun onSizeChanged(e: Int) {
        val builder = AlertDialog.Builder(this)
        val d = NumberPicker(this)
        d.minValue = 0
        d.maxValue = 20
        // Picker positions 16..20 stand for 30 s, 1 min, 1 h, 1 day and 1 week
        when (e) {
            -1 -> d.value = 0
            0 -> d.value = 0
            in 1..15 -> d.value = e
            30 -> d.value = 16
            60 -> d.value = 17
            3600 -> d.value = 18
            86400 -> d.value = 19
            604800 -> d.value = 20
        }

        // Labels each position with the lifetime it will save; position 0 reads as infinite, and
        // for example 18 shows formatRelativeTime(3600).
        d.formatter = NumberPicker.Formatter { value ->
            return@Formatter when (value) {
                0 -> getString(R.string.SelfDestructionMessageLifetimeInfinite)
                in 1..15 -> FileUtils.formatRelativeTime(value)
                16 -> FileUtils.formatRelativeTime(30)
                17 -> FileUtils.formatRelativeTime(60)
                18 -> FileUtils.formatRelativeTime(3600)
                19 -> FileUtils.formatRelativeTime(86400)
                20 -> FileUtils.formatRelativeTime(604800)
                else -> ""
            }
        }

        builder.setView(d)

        // On Done, converts the position back to a stored value: position 0 becomes -1 rather than
        // 0, and position 19 becomes 86400.
        val onClickListener = DialogInterface.OnClickListener { di, _ ->
            var value = d.getValue()
            value = when (value) {
                0 -> -1
                in 1..15 -> value
                16 -> 30
                17 -> 60
                18 -> 3600
                19 -> 86400
                20 -> 604800
                else -> -1
            }

            // A save happens only when the value differs from e. If e was 0 and the user keeps
            // infinite, the value is -1, which is not 0, so it is saved.
            if (e != value) {
                presenter?.saveSelfDestruction(value)
            }
            di.dismiss()
        }

        builder.setPositiveButton(getString(R.string.SelfDestructionDone), onClickListener)
        val dialog = builder.create()

        dialog.show()


    }

    /**
     * Accepts either encoding of a lifetime. Positions 16..20 and their stored values both produce
     * the same text; for example 17 and 60 both give formatRelativeTime(60). Zero, negatives and
     * unlisted values such as 45 show the infinite label.
     */
    override fun onColorChanged(i: Int) {
        when {
            i <= 0 -> {
                getString(R.string.SelfDestructionMessageLifetimeInfinite)
                timerSubtitle?.setText(R.string.SelfDestructionMessageLifetimeInfinite)
            }
            i in 1..15 -> timerSubtitle?.text = FileUtils.formatRelativeTime(i)
            i == 16 -> timerSubtitle?.text = FileUtils.formatRelativeTime(30)
            i == 17 -> timerSubtitle?.text = FileUtils.formatRelativeTime(60)
            i == 18 -> timerSubtitle?.text = FileUtils.formatRelativeTime(3600)
            i == 19 -> timerSubtitle?.text = FileUtils.formatRelativeTime(86400)
            i == 20 -> timerSubtitle?.text = FileUtils.formatRelativeTime(604800)
            i == 30 -> timerSubtitle?.text = FileUtils.formatRelativeTime(30)
            i == 60 -> timerSubtitle?.text = FileUtils.formatRelativeTime(60)
            i == 3600 -> timerSubtitle?.text = FileUtils.formatRelativeTime(3600)
            i == 86400 -> timerSubtitle?.text = FileUtils.formatRelativeTime(86400)
            i == 604800 -> timerSubtitle?.text = FileUtils.formatRelativeTime(604800)
            else -> timerSubtitle?.setText(R.string.SelfDestructionMessageLifetimeInfinite)
        }
        // The presenter receives the text shown on screen, not the number, so the subtitle must be
        // set before this call.
        presenter?.onTimerSelected(timerSubtitle?.text.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selfdestruction)
        destOption = findViewById(R.id.selfdestruction_option)
        timerOption = findViewById(R.id.timer_option)
        destSubtitle = findViewById(R.id.subtitle_dest_option)
        timerSubtitle = findViewById(R.id.subtitle_timer_option)
        refreshSession()


        // Throws if the activity was started without a "dialogId" extra.
        remoteJid = this.intent.extras!!.getParcelable<JidRallavik>("dialogId")!!
        // The view is attached before loadChatSettings so that any callbacks the load triggers can
        // reach this activity.
        presenter = SelfDestructPresenter(this, SessionHolder.get(), ChatDependencies.get())
        presenter?.setView(this)
        presenter?.loadChatSettings(remoteJid)

        // Taps on either row are handed to the presenter, which decides which dialog to show.
        destOption?.setOnClickListener {
            presenter?.showOptions()
        }
        timerOption?.setOnClickListener {
            presenter?.refreshOptions()
        }
    }

    /**
     * Releases the view that was attached in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter?.detachView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The timer row is visible only while self-destruction is switched on.
     */
    override fun onToggled(checked: Boolean) {
        if (checked) {
            timerOption?.makeVisible()
        } else {
            timerOption?.makeGone()
        }
    }

    override fun onNameChanged(title: String) {
        destSubtitle?.text = title
    }

    /**
     * The holder starts at the current selection, so pressing Done without tapping an item submits
     * that same index again.
     */
    override fun onItemSelected(arrayLockOptions: Array<CharSequence>, selectedOption: Int) {
        val d = Ref.IntRef()
        d.element = selectedOption
        val builder = AlertDialog.Builder(this)
        builder.setSingleChoiceItems(arrayLockOptions, selectedOption, ChoiceListener(d))
        // While the session's cachedState is below 5, choosing index 2 returns early, so the
        // presenter never receives that option.
        val onClickListener = DialogInterface.OnClickListener { di, _ ->
            if(SessionHolder.get().cachedState < 5 && d.element == 2) {
                return@OnClickListener
            }
            presenter?.selectOption(d.element)
            di.dismiss()
        }

        builder.setPositiveButton(getString(R.string.SelfDestructionDone), onClickListener)
        val dialog = builder.create()

        dialog.show()
    }
}

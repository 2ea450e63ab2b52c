/*
 * Shows one message on a screenshot-protected screen and lets the user leave only after
 * confirming. In onCreate a shared ReadAndGoPresenter is attached to this activity and observes
 * its lifecycle. Every onResume asks the presenter to load the message whose id is in the intent
 * extras, and the presenter answers through the show…Fragment callbacks, each of which swaps one
 * attachment fragment into frame_container. Each fragment then hands its AttachmentView back
 * through bindView, so the presenter drives both the activity and the visible fragment. Leaving
 * asks the presenter to discard the message, and onDestroy detaches the view and releases the
 * message.
 */
package com.rallavik.messenger.chat.privacy

import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.model.Location
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.presentation.activities.PlayerActivity
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible

class ReadAndGoActivity : BaseActivity(), ReadAndGoView , FragmentCreatedListener {
    private lateinit var progressBar: ProgressBar
    /**
     * getInstance returns a shared presenter, so this activity's attachView in onCreate and
     * detachView in onDestroy decide which view receives its callbacks.
     */
    private val presenter = ReadAndGoPresenter.getInstance()
    private val fragmentManager = supportFragmentManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.attachView(this)
        this.lifecycle.addObserver(presenter)
        // FLAG_SECURE keeps the window contents out of screenshots and off non-secure displays
        // while the message is shown.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_read_go)
        // Must follow setContentView, because checkPasscodeLock looks up the toolbar in the
        // inflated layout.
        checkPasscodeLock()
        // progressBar is lateinit, so showProgress called before this line would throw
        // UninitializedPropertyAccessException.
        progressBar = findViewById(R.id.progressBar)
    }


    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
        presenter.releaseMessage()
    }

    override fun onBackPressed() {
        // super is not called, so Back never finishes the activity directly; the user has to
        // confirm in the refreshSession dialog first.
        refreshSession()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            refreshSession()
            true
        } else super.onOptionsItemSelected(item)
    }


    override fun onResume() {
        super.onResume()

        // This runs on every resume, not only the first, so coming back to the screen (for example
        // from PlayerActivity) loads the same id again; if the extras or the key are missing,
        // nothing is loaded.
        val messageId = intent.extras?.run {
            getString("messageId")
        }
        messageId?.let {
            presenter.loadMessage(it)
        }

    }


    override fun showAudioFragment() {
        // Wrapping the transaction in runOnUiThread lets the presenter call this from any thread,
        // and replace removes whatever fragment was in frame_container, so only one attachment
        // view is shown at a time.
        runOnUiThread {
            fragmentManager.beginTransaction()
                .replace(
                    R.id.frame_container,
                    ReadAndGoAudioFragment.newInstance(),
                    "ReadAndGoAudioFragment"
                )
                .commit()
        }
    }

    override fun showContactFragment() {
        runOnUiThread {
            fragmentManager.beginTransaction()
                .replace(
                    R.id.frame_container,
                    ReadAndGoContactFragment.create(),
                    "ReadAndGoContactFragment"
                )
                .commit()
        }
    }

    override fun showImageFragment() {
        runOnUiThread {
            fragmentManager.beginTransaction()
                .replace(
                    R.id.frame_container,
                    ReadAndGoImageFragment.create(),
                    "ReadAndGoImageFragment"
                )
                .commit()
        }
    }

    override fun showLocationFragment() {
        runOnUiThread {
            fragmentManager.beginTransaction()
                .replace(
                    R.id.frame_container,
                    ReadAndGoLocationFragment.create(),
                    "ReadAndGoLocationFragment"
                )
                .commit()
        }
    }

    override fun showProgress() {
        // Unlike hideProgress this is not posted to the UI thread, so callers must already be on
        // the main thread.
        progressBar.makeVisible()
    }

    override fun hideProgress() {
        runOnUiThread {
            progressBar.makeGone()
        }
    }

    override fun showTextFragment() {
        runOnUiThread {
            fragmentManager.beginTransaction()
                .replace(
                    R.id.frame_container,
                    ReadAndGoTextFragment.newInstance(),
                    "ReadAndGoTextFragment"
                )
                .commit()
        }
    }

    override fun showImageAndTextFragment() {
        runOnUiThread {
            fragmentManager.beginTransaction()
                .replace(
                    R.id.frame_container,
                    ReadAndGoImageAndTextFragment.create(),
                    "ReadAndGoImageAndTextFragment"
                )
                .commit()
        }
    }


    override fun closeScreen() {
        finish()
    }

    /**
     * Confirmation used by both Back and the toolbar home button. Exit asks the presenter to
     * discard the message, and Cancel adds no action of its own, so the message stays on screen.
     */
    fun refreshSession() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.ReadAndGoExitReadNGo)
        builder.setMessage(R.string.ReadAndGoSubtitleDialogAlertReadNGo)
        builder.setPositiveButton(R.string.ReadAndBtnExitReadNGo) { dialog, which ->
            presenter.discardMessage()
            dialog.dismiss()
        }.setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {

            }

        })
        builder.show()
    }

    override fun showNoConnectionDialog() {
        // The dialog is not cancelable, so its single button, which finishes the activity, is the
        // only way to dismiss it.
        val builder = AlertDialog.Builder(this).setCancelable(false)
        builder.setTitle(R.string.ChatMessage)
        builder.setMessage(R.string.DialogsFragmentNoConnectionModeInternet)
        builder.setPositiveButton(R.string.ReadAndGoExitReadNGo) { dialog, which -> finish() }
        builder.show()


    }

    /**
     * Installs the layout's toolbar as the action bar with an up arrow, whose android.R.id.home
     * click onOptionsItemSelected routes to refreshSession.
     */
    private fun checkPasscodeLock() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.run {
            show()
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)

        }
    }

    /**
     * Called by a fragment from onViewCreated; it attaches that fragment's AttachmentView to the
     * same presenter instance this activity attached in onCreate.
     */
    override fun bindView(view: AttachmentView) {
        presenter.attachView(view)
    }

    override fun openPlayer(localPath: String, key: String, isEncrypted: Boolean) {
        PlayerActivity.start(this, localPath, key, isEncrypted, true)
    }

    override fun openLocation(location: Location) {
        ChatUtils.openMapLocation(this, location.name, location.latitude, location.longitude)
    }

}

/*
 * Lets the user choose which profile fields go into a QR code, then either shows the code on
 * screen or has it emailed to an address typed into a dialog. The activity is the view for
 * QrCodePresenter. Its click handlers call presenter methods, and the presenter calls back through
 * the PhotoView methods, whose names here stand for screen states rather than photos.
 * setPhotoEnabled turns the switch states into a bit mask and chooses between loading the code and
 * emailing it. The email field and the cached menu item are state shared by the click handlers,
 * the menu callbacks and these view methods.
 */
package com.rallavik.messenger.contacts.scanner.view.activities

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.rallavik.messenger.R
import com.rallavik.messenger.contacts.photo.PhotoView
import com.rallavik.messenger.contacts.qrcode.QrCodePresenter
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.utils.ChatUtils.FileUtils
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import java.util.regex.Pattern

class ShareCodeQrActivity : BaseActivity(), PhotoView {

    private lateinit var switchNickname: Switch
    private lateinit var switchName: Switch
    private lateinit var switchLastName: Switch
    private lateinit var switchMail: Switch
    private lateinit var switchCellphone: Switch
    private lateinit var buttonShare: Button
    private lateinit var buttonSend: Button
    private lateinit var imageCodeQr: ImageView
    private lateinit var progressQr: ProgressBar
    private lateinit var presenter: QrCodePresenter
    /**
     * Cached in onPrepareOptionsMenu and null until the menu is first prepared, so every use goes
     * through a safe call.
     */
    private var refreshMenuItem: MenuItem? = null
    /**
     * Rebuilt from scratch on every setPhotoEnabled call, so it only ever holds the mask of the
     * latest request.
     */
    private var shareFlags: Int = 0
    /**
     * Set by the send dialog and read by setPhotoEnabled when isWithEmail is true.
     */
    private var email: String = ""

    companion object {
        /**
         * Opens this screen with no extras; onCreate reads nothing from the intent.
         */
        fun start(context: Context) {
            (Intent(context, ShareCodeQrActivity::class.java))
                    .run(context::startActivity)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_share_code_qr)

        // Must run after setContentView so the toolbar exists; the up button it enables reaches
        // onOptionsItemSelected as android.R.id.home.
        refreshSession()

        presenter = QrCodePresenter(SessionManager.get(), ApiManager.getInstance())

        presenter.setView(this)

        switchNickname = findViewById(R.id.switch_nickname)
        // The nickname, name and last name switches are dimmed to half opacity; of these three,
        // only the last name switch's checked state is read, in setPhotoEnabled.
        switchNickname.alpha = 0.5f

        switchName = findViewById(R.id.switch_name)
        switchName.alpha = 0.5f

        switchLastName = findViewById(R.id.switch_last_name)
        switchLastName.alpha = 0.5f

        switchMail = findViewById(R.id.switch_mail)
        switchCellphone = findViewById(R.id.switch_cellphone)

        buttonShare = findViewById(R.id.btnShareQR)
        buttonSend = findViewById(R.id.btnSendQR)
        progressQr = findViewById(R.id.progress_qr)
        imageCodeQr = findViewById(R.id.image_code_qr)
        buttonShare.setOnClickListener {
            // Connectivity is checked before the presenter is asked to load; when offline, the
            // presenter's internet error path runs instead.
            if (FileUtils.isInternetAvailable()) {
                presenter.setLoading(false)
            } else {
                presenter.showInternetError()
            }
        }

        buttonSend.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.sharecodeqr_mail)
            builder.setMessage(R.string.SendCodeQrDialog)
            // Set up the input
            val input = EditText(builder.context)
            input.hint = getString(R.string.sharecodeqr_testemail)
            // Specify the type of input expected
            input.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // Wraps the EditText in padded containers and sets it as the dialog's view, so it must
            // run before create().
            buildEmailDialog(builder, input)
            // The dialog is dismissed on every outcome; an invalid address only shows a toast and
            // nothing is sent.
            builder.setPositiveButton(R.string.sharecodeqr_ok) { dialog, _ ->
                if (isValidEmail(input.text.toString())) {
                    if (FileUtils.isInternetAvailable()) {
                        // Stored before setLoading(true) because setPhotoEnabled reads this field
                        // when emailing.
                        email = input.text.toString()
                        presenter.setLoading(true)
                    } else {
                        presenter.showInternetError()
                    }
                } else {
                    Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_SHORT).show()
                }
                dialog.dismiss()
            }
            builder.setNegativeButton(R.string.sharecodeqr_cancel) { dialog, _ ->
                dialog.dismiss()
            }
            //Invoque
            val dialog = builder.create()
            dialog.show()
        }
    }

    override fun onCreateOptionsMenu(optionsMenu: Menu): Boolean {
        super.onCreateOptionsMenu(optionsMenu)

        // The item is added as visible here, but onPrepareOptionsMenu hides it again; only
        // setPhoto reveals it.
        val menu = optionsMenu.add(0, R.id.refreshQR, 0, R.string.ShareCodeQrTitleRefresh)
        menu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.setIcon(R.drawable.refresh_black)

        menu.isVisible = true

        return true
    }

    override fun onDestroy() {
        super.onDestroy()

        presenter.detachView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            R.id.refreshQR -> {
                presenter.showQrLoadError()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(optionsMenu: Menu): Boolean {
        refreshMenuItem = optionsMenu.findItem(R.id.refreshQR)
        // Runs on every menu preparation, so the item is hidden again if the menu is invalidated
        // after a code was shown.
        refreshMenuItem?.isVisible = false
        return super.onPrepareOptionsMenu(optionsMenu)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including the first one after onCreate.
        presenter.release()
    }

    /**
     * Success dialog for the emailed code; it is skipped while the activity is finishing, since a
     * dialog cannot attach to a closing window.
     */
    override fun clearPhoto() {
        if (!isFinishing) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(R.string.SendCodeQrSuccessful)
            builder.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            builder.create().show()
        }
    }

    private fun Float.dpToPx(): Int {
        val metrics = Resources.getSystem().displayMetrics
        // Converts dp to pixels with the system density and truncates the result; 8 dp gives 16 px
        // at density 2.0 and 12 px at 1.5.
        return (this * metrics.density).toInt()
    }

    private fun refreshSession() {
        val toolBar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolBar)
        supportActionBar?.let {
            it.show()
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }
    }

    /**
     * Success path for a loaded code: the spinner is hidden, the bitmap is shown, and the refresh
     * item is revealed if the menu has been prepared.
     */
    override fun setPhoto(image: Bitmap) {

        progressQr.makeGone()

        refreshMenuItem?.isVisible = true

        imageCodeQr.makeVisible()

        imageCodeQr.setImageBitmap(image)
    }

    override fun setPhotoEnabled(isWithEmail: Boolean) {

        // The mask starts at 7 on every call. The mail switch ORs in 0x10 and the cellphone switch
        // ORs in 8, while an unchecked switch ORs the mask with itself and leaves it unchanged.
        // With both switches on, 7 becomes 23 and then 31; with both off, it stays 7.
        shareFlags = 0
        // Bit flags selecting the fields included in the QR code
        with(shareFlags) {
            //Add in separated lines as binary operators order is vague
            shareFlags = 7
            shareFlags = shareFlags or if (switchLastName.isChecked) 4 else shareFlags
            shareFlags = shareFlags or if (switchMail.isChecked) 0x10 else shareFlags
            shareFlags = shareFlags or if (switchCellphone.isChecked) 8 else shareFlags

        }

        if (isWithEmail) {
            presenter.sendQrCodeByEmail(shareFlags, email)
        } else {
            presenter.loadQrCode(shareFlags)
        }
    }

    /**
     * Returns to the field-selection state: switches and buttons are shown, while the code image,
     * spinner and refresh item are hidden.
     */
    override fun showPhotoProgress() {
        switchNickname.makeVisible()
        switchName.makeVisible()
        switchLastName.makeVisible()
        switchMail.makeVisible()
        switchCellphone.makeVisible()
        buttonShare.makeVisible()
        buttonSend.makeVisible()
        imageCodeQr.makeGone()
        progressQr.makeGone()
        refreshMenuItem?.isVisible = false
    }

    /**
     * Loading state: the selection controls are hidden and the spinner is shown, but the code
     * image is left as it was.
     */
    override fun hidePhotoProgress() {
        switchNickname.makeGone()
        switchName.makeGone()
        switchLastName.makeGone()
        switchMail.makeGone()
        switchCellphone.makeGone()
        buttonShare.makeGone()
        buttonSend.makeGone()
        progressQr.makeVisible()
    }

    /**
     * Failure dialog for emailing, with the same finishing guard as clearPhoto.
     */
    override fun showPhotoPicker() {
        if (!isFinishing) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(R.string.SendCodeQrFailed)
            builder.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            builder.create().show()
        }
    }

    /**
     * Despite its name, this only shows the no-connection toast.
     */
    override fun hidePhotoPicker() {
        Toast.makeText(this, R.string.ShareCodeQrInternetConnectionRequired, Toast.LENGTH_SHORT).show()
    }

    private fun isValidEmail(email: String): Boolean {
        val pattern: Pattern = Pattern.compile("^[a-zA-Z0-9.+_-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")
        return pattern.matcher(email).matches()
    }

    private fun buildEmailDialog(alertDialogBuilder: AlertDialog.Builder, input: EditText): AlertDialog.Builder {
        val container = FrameLayout(alertDialogBuilder.context)
        container.addView(input)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // 16f / 2 is 8 dp converted to pixels, while the side margins below are 48 raw pixels
        // rather than dp.
        params.topMargin = (16f / 2).dpToPx()
        params.leftMargin = 48
        params.rightMargin = params.leftMargin
        container.layoutParams = params
        // Margins only take effect through a parent layout, so the padded container sits inside a
        // second FrameLayout, and that outer layout becomes the dialog's view.
        val root = FrameLayout(alertDialogBuilder.context)
        root.addView(container)
        alertDialogBuilder.setView(root)
        return alertDialogBuilder
    }

}

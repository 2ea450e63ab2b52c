/*
 * Lets the user edit per-chat privacy settings for one contact: an alias (nickname, two text
 * fields and a photo), a quick-access code, and a notification ringtone. The activity binds its
 * views, reads the contact's JID from the launching intent, then creates the presenter, which
 * registers back through setPresenter and fills the screen through populateContact and the
 * show/hide layout callbacks. Photo choice runs through the gallery listener or a camera intent,
 * and ringtone choice through the system picker; both arrive back in onActivityResult. The done
 * menu item validates the fields, hands everything to the presenter and closes the screen.
 */
package com.rallavik.messenger.presentation.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.util.Patterns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.cache.ChatManager2 as ChatSettingsManager
import com.rallavik.messenger.chat.privacy.ChatPrivacyPresenter
import com.rallavik.messenger.chat.privacy.ChatPrivacyPresenterImpl
import com.rallavik.messenger.chat.privacy.ChatPrivacyView
import com.rallavik.messenger.contacts.ContactModel
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.exceptions.MissingArgumentException
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import com.rallavik.messenger.utils2.textAsString
import app.gallery.Gallery.Builder as GalleryBuilder
import app.ui.listener.GalleryListener
import app.media.model.MediaItem
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import java.io.IOException

class DeterrenceActivity : BaseActivity(), ChatPrivacyView {

    /**
     * @desc Contact Jid
     */
    private lateinit var contactJid: String

    /**
     * @desc Activity presenter
     */
    private lateinit var mPresenter: ChatPrivacyPresenter

    /**
     * @desc Alias profile image
     */
    private lateinit var imageAlias: CircleImageView

    /**
     * @desc Dissuasions layout container
     */
    private lateinit var dissuasionsLayout: View

    /**
     * @desc Quick access layout container
     */
    private lateinit var quickAccessLayout: View

    /**
     * @desc Alias name field
     */
    private lateinit var nameAliasUser: EditText

    /**
     * @desc Alias phone field
     */
    private lateinit var phoneAliasUser: EditText

    /**
     * @desc Alias email field
     */
    private lateinit var emailAliasUser: EditText

    /**
     * @desc Alias switch
     */
    private lateinit var switchAliasUser: Switch

    /**
     * @desc Message ringtone layout
     */
    private lateinit var ringtoneLayout: LinearLayout

    /**
     * @desc Alias image bytes
     */
    private var photoBytes: ByteArray? = null

    /**
     * @desc MediaFile temporal photo
     */
    private var tempPhotoFile: File? = null

    /**
     * @desc Chat ringtone
     */
    private var selectedRingtone: String = ""

    /**
     * @desc Message ringtone request code
     */
    private val ringtoneRequestCode = 10

    companion object Launcher {

        /**
         * The JID goes under the "contactJid" key, which onCreate requires; without it onCreate
         * throws MissingArgumentException.
         */
        fun start(context: Context, jid: String) {
            val intent = Intent(context, DeterrenceActivity::class.java)
            intent.putExtra("contactJid", jid)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deterrence)
        setupToolbar()
        // Views must be bound before the presenter starts, because the presenter's callbacks write
        // to these lateinit fields.
        lockPasscode()

        intent?.extras?.let {
            contactJid = it.getString("contactJid") ?: throw MissingArgumentException("contactJid")
            selectedRingtone = ChatSettingsManager.getInstance().getChatKey(contactJid)
            updateRingtoneSummary(selectedRingtone)
            // The presenter registers itself through setPresenter
            ChatPrivacyPresenterImpl(contactJid, this)
            // mPresenter is lateinit, so this call only works if the constructor above has already
            // called setPresenter; otherwise it throws UninitializedPropertyAccessException.
            mPresenter.start()
        } ?: throw MissingArgumentException("contactJid")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Adds the done action in code; its R.id.done id is what onOptionsItemSelected matches to
        // save and close.
        val menuItem = menu.add(0, R.id.done, 0, R.string.ChangeGroupSubjectDone)
        menuItem.setIcon(R.drawable.ic_check_white_18dp)
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            android.R.id.home -> {
                ChatUtils.hideKeyboardFromActivity(this)
                onBackPressed()
                true
            }

            R.id.done -> {
                refreshSession()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // onCreate either assigns the presenter or throws, so it is always set by the time this
        // runs.
        mPresenter.onResume()
    }

    /**
     * @desc Set the presenter
     */
    override fun setPresenter(presenter: ChatPrivacyPresenter) {
        this.mPresenter = presenter
    }

    override fun populateContact(contact: ContactModel?) {
        // Posted to the UI thread so the presenter can deliver the contact from any thread; a null
        // contact leaves the screen unchanged.
        runOnUiThread {
            contact?.let {
                // Setting this switch to true fires its listener, which shows and enables the
                // alias fields.
                switchAliasUser.isChecked = contact.isNicknameEnabled
                nameAliasUser.setText(contact.nickname)
                phoneAliasUser.setText(contact.organization)
                emailAliasUser.setText(contact.officePhone)
                // The quick-access switch is on only when a non-empty access code is stored for
                // this JID.
                findViewById<Switch>(ViewIds.switchQuickAccess)
                        .isChecked = ChatDatabase.jidInfo().getAccessCode(contactJid).isNotEmpty()
                findViewById<EditText>(ViewIds.editTextAccessCode)
                        .setText(ChatDatabase.jidInfo().getAccessCode(contactJid))
                // The avatar is only loaded, and only kept in photoBytes, when the alias is
                // enabled.
                if (contact.isNicknameEnabled && contact.avatar != null) {
                    photoBytes = contact.avatar
                    Glide.with(this).load(contact.avatar).into(imageAlias)
                }
                // This only hides the fields; setAliasFieldsEnabled(false) does not reset their
                // enabled flags.
                if (!contact.isNicknameEnabled) {
                    setAliasFieldsEnabled(false)
                }
            }
        }
    }

    /**
     * @desc Show dissuasions and quick access layouts
     */
    override fun showAliasLayouts() {
        dissuasionsLayout.makeVisible()
        quickAccessLayout.makeVisible()
    }

    /**
     * @desc Hide dissuasions and quick access layouts
     */
    override fun hideAliasLayouts() {
        dissuasionsLayout.makeGone()
        quickAccessLayout.makeGone()
    }

    /** This screen shows no progress indicator of its own: nothing to hide. */
    override fun hideProgress() {
    }

    override fun closeScreen() {
        finish()
    }

    /**
     * @desc Open media picker
     */
    override fun openMediaPicker() {
        val metrics = resources.displayMetrics
        // Decoded photos are limited to half the screen size; for example, a 1080×1920 display
        // gives 540×960.
        val maxWidth = metrics.widthPixels / 2
        val maxHeight = (metrics.heightPixels / 2)
        val builder = GalleryBuilder(this)
        builder.setTitle("Multimedia")
        builder.setType(0)
        builder.setListener(object : GalleryListener {

            override fun onFilesSelected(fileSelected: ArrayList<MediaItem>) {
                if (ChatUtils.isNetworkConnected()) {
                    // Only the first selected item is used. A null decode result shows an error
                    // toast and leaves imageAlias unchanged.
                    photoBytes = ChatUtils.decodeScaledJpeg(fileSelected[0].path, maxWidth, maxHeight)
                    photoBytes?.let { Glide.with(this@DeterrenceActivity).load(it).into(imageAlias) }
                            ?: Toast.makeText(this@DeterrenceActivity,
                                    R.string.ProfileErrorServerFailed,
                                    Toast.LENGTH_SHORT).show()
                } else {
                    // When there is no connection, photoBytes keeps its previous value.
                    Toast.makeText(this@DeterrenceActivity,
                            R.string.ProfileInternetConnectionRequired,
                            Toast.LENGTH_SHORT).show()
                }
            }
        })
        builder.openImages()
    }

    /**
     * @desc Take a photo or start request for storage permission
     */
    override fun checkStoragePermissionAndCapture() {
        // With permission granted, the camera is launched straight away. Below Android M nothing
        // is requested, so nothing happens.
        if (ChatUtils.hasCameraPermission(this)) {
            checkPasscodeLock()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ChatUtils.requestCameraPermission(this)
            }
        }
    }

    /**
     * Take a photo with the camera app unless disabled in the general preferences
     */
    private fun checkPasscodeLock() {
        // The camera is only launched when the storage preference is off; otherwise the call does
        // nothing.
        if (!GeneralPreferences.isStorageEnabled()) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // If no app can handle the capture intent, nothing is launched.
            if (intent.resolveActivity(packageManager) != null) {
                try {
                    // If creation fails, the exception is swallowed and tempPhotoFile keeps its
                    // previous value, which may be null.
                    tempPhotoFile = File.createTempFile("alias", "jpg")
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                }
                tempPhotoFile?.let {
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    val photoURI = FileProvider.getUriForFile(this,
                            "com.rallavik.messenger.fileprovider", it)
                    val resInfoList = packageManager
                            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    // Each app that can handle the intent gets read and write access to the
                    // content URI, so the camera app can write the photo into the temp file.
                    for (resolveInfo in resInfoList) {
                        val packageName = resolveInfo.activityInfo.packageName
                        grantUriPermission(packageName, photoURI,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                        or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(it))
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    // The request code 80 must match the check in onActivityResult for the photo
                    // to be processed.
                    startActivityForResult(intent, 80)
                }
            }
        }
    }

    /**
     * @desc Bind alias views and set their listeners
     */
    private fun lockPasscode() {
        // Set alias layout container
        dissuasionsLayout = findViewById(R.id.dissuasion_layout)

        // Set quick access layout container
        quickAccessLayout = findViewById(R.id.quick_access_layout)

        // Set layout field for user nickname
        nameAliasUser = findViewById(R.id.nameAlias)

        // Set layout field for user phone
        phoneAliasUser = findViewById(R.id.phoneAlias)

        // Set layout field for user email
        emailAliasUser = findViewById(R.id.emailAlias)

        // Set alias switch behavior
        switchAliasUser = findViewById(R.id.switchAlias)

        //Set alias image container
        imageAlias = findViewById(R.id.imageAlias)

        // Set ringtone layout
        ringtoneLayout = findViewById(R.id.ringtone_layout)
        // The switch drives visibility of the alias fields. refreshSession reads its state to
        // decide whether the name and email are checked.
        switchAliasUser.setOnCheckedChangeListener { _, state ->
            setAliasFieldsEnabled(state)
        }

        // Turning quick access off clears the code, so refreshSession then saves an empty code for
        // this JID.
        findViewById<Switch>(ViewIds.switchQuickAccess).setOnCheckedChangeListener { _, state ->
            if (!state) {
                findViewById<EditText>(ViewIds.editTextAccessCode).setText("")
            }
        }

        // Item index 0 takes a photo and index 1 picks one, each through the presenter.
        imageAlias.setOnClickListener { v ->
            val context = v.context
            val builder = AlertDialog.Builder(context)
            builder.setItems(arrayOf<CharSequence>(
                    getString(R.string.ProfileActionTakePhoto),
                    getString(R.string.ProfileActionPickPhoto))) { _, which ->
                when (which) {
                    0 -> mPresenter.takePhoto()
                    1 -> mPresenter.pickPhoto()
                }
            }
            builder.create().show()
        }
        ringtoneLayout.setOnClickListener {
            // Open the notification ringtone picker
            val pickerIntent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI)
            // The picker opens with the current stored choice selected, or the system default when
            // no choice is stored.
            if (selectedRingtone.isNotEmpty()) {
                pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(selectedRingtone))
            } else {
                pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI)
            }
            startActivityForResult(pickerIntent, ringtoneRequestCode)
        }
        // Alias fields start hidden until populateContact finds the nickname enabled.
        setAliasFieldsEnabled(false)
    }

    /**
     * @desc Enable and disable alias fields
     */
    private fun setAliasFieldsEnabled(enabled: Boolean) {
        if (enabled) {
            // Only this branch touches isEnabled. Once enabled, the fields stay enabled and are
            // merely hidden by a later false.
            nameAliasUser.isEnabled = enabled
            emailAliasUser.isEnabled = enabled
            phoneAliasUser.isEnabled = enabled
            imageAlias.isEnabled = enabled
            nameAliasUser.makeVisible()
            emailAliasUser.makeVisible()
            phoneAliasUser.makeVisible()
            imageAlias.makeVisible()
        } else {
            nameAliasUser.makeGone()
            emailAliasUser.makeGone()
            phoneAliasUser.makeGone()
            imageAlias.makeGone()
        }
    }

    /**
     * @desc Save alias, quick access code and ringtone, then close
     */
    private fun refreshSession() {
        val userName = nameAliasUser.textAsString()
        val userPhone = phoneAliasUser.textAsString()
        val userEmail = emailAliasUser.textAsString()
        val isAlias = switchAliasUser.isChecked
        // Validation only applies with the alias on: the name is required, and the email may be
        // empty but otherwise must match the email pattern. Each failure marks the field and
        // returns before anything is saved.
        if (isAlias) {
            userName.let { name ->
                if (TextUtils.isEmpty(name)) {
                    nameAliasUser.error = getString(R.string.LoginErrorFieldRequired)
                    return
                }
            }
            userEmail.let {
                if (it.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(it).matches()) {
                    emailAliasUser.error = getString(R.string.invalid_email)
                    return
                }
            }
            // Both branches make the same call; the switch state goes to the presenter as the
            // first argument.
            mPresenter.saveContact(switchAliasUser.isChecked, userName, userPhone, userEmail,
                    photoBytes, contactJid)
        } else {
            mPresenter.saveContact(switchAliasUser.isChecked, userName, userPhone, userEmail,
                    photoBytes, contactJid)
        }
        val userId = findViewById<EditText>(ViewIds.editTextAccessCode).text.toString()
        val isQuickAccess = findViewById<Switch>(ViewIds.switchQuickAccess).isChecked
        // This check runs after saveContact, so an empty code keeps the screen open with the
        // contact data already handed to the presenter.
        if (isQuickAccess) {
            if (userId.isEmpty()) {
                findViewById<EditText>(ViewIds.editTextAccessCode)
                        .error = getString(R.string.LoginErrorFieldRequired)
                return
            }
            // With quick access off, the code field is normally empty here because the switch
            // listener cleared it.
            mPresenter.saveAccessCode(contactJid, userId)
        } else {
            mPresenter.saveAccessCode(contactJid, userId)
        }
        // Store notification ringtone
        mPresenter.saveRingtone()
        // Close activity
        ChatUtils.hideKeyboardFromActivity(this)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The ringtone branch does not check resultCode and only needs data to be non-null.
        if (requestCode == ringtoneRequestCode && data != null) {
            val uri = data.getParcelableExtra<Uri?>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            if (uri != null) {
                showRingtoneTitle(uri.toString())
                // A null picked URI, for example from choosing silent, only updates the summary;
                // the presenter keeps any earlier choice.
                mPresenter.setRingtone(uri)
            } else {
                showRingtoneTitle("")
            }
        }
        val metrics = resources.displayMetrics
        val maxWidth = metrics.widthPixels / 2
        val maxHeight = (metrics.heightPixels / 2)
        // Handles the camera result for the temp file created in checkPasscodeLock, decoding it
        // with the same half-screen limits as the gallery path.
        if (requestCode == 80 && resultCode == Activity.RESULT_OK) {
            if (ChatUtils.isNetworkConnected()) {
                val fileSelected = ArrayList<MediaItem>()
                // Wraps the temp file path in a MediaItem with id 0 so it follows the same decode
                // path as a gallery selection; if tempPhotoFile is null, nothing happens.
                val mediaItem = tempPhotoFile?.absolutePath?.let { MediaItem(0L, it, "") }
                if (mediaItem != null) {
                    mediaItem.title = "image"
                    fileSelected.add(mediaItem)
                    photoBytes = ChatUtils.decodeScaledJpeg(fileSelected[0].path, maxWidth, maxHeight)
                    photoBytes?.let { Glide.with(this@DeterrenceActivity).load(it).into(imageAlias) }
                            ?: Toast.makeText(this@DeterrenceActivity,
                            R.string.ProfileErrorServerFailed,
                            Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this@DeterrenceActivity,
                        R.string.ProfileInternetConnectionRequired,
                        Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * @desc Update summary with the selected ringtone label
     */
    private fun showRingtoneTitle(uri: String) {
        // getRingtone may return null, in which case the summary text is set to null and appears
        // empty.
        val ringtone = RingtoneManager.getRingtone(this, Uri.parse(uri))
        val summary = findViewById<TextView>(ViewIds.ringtone_summary)
        summary.text = ringtone?.getTitle(this)
    }

    /**
     * @desc Setup toolbar
     */
    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Without an action bar, the toolbar setup is skipped and the up button never appears.
        val actionBar = supportActionBar ?: return
        actionBar.apply {
            show()
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
    }

    /**
     * @desc Update selected ringtone title
     */
    private fun updateRingtoneSummary(uri: String) {
        // An empty stored value means no per-chat choice; the summary then shows the system
        // default notification sound title.
        val ringtone = RingtoneManager.getRingtone(this,
                if (uri.isEmpty()) Settings.System.DEFAULT_NOTIFICATION_URI
                else Uri.parse(uri))
        // Shares the ringtone_summary view with showRingtoneTitle, which updates it after each
        // pick.
        val summary = findViewById<TextView>(ViewIds.ringtone_summary)
        summary.text = ringtone?.getTitle(this)
    }
}

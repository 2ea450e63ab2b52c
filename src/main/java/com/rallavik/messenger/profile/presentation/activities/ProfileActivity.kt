/*
 * Shows the signed-in account's profile and lets the user replace the avatar from the camera or a
 * gallery, or reset it to a bundled default, then opens the status, nickname and password editors.
 * onCreate sets up the toolbar, restores any pending camera file and wires the tap listeners,
 * while onResume reloads every account field in the background. A camera shot goes from permission
 * request code 16 through refreshSession, capture request code 80 and onActivityResult to
 * uploadPhotos. Gallery picks skip those steps and go straight to decoding and
 * SessionManager.uploadAvatar. The photoFile and photoFailed fields carry state between these
 * steps.
 */
package com.rallavik.messenger.profile.presentation.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.gallery.Gallery.Builder as GalleryBuilder
import app.media.model.MediaItem
import app.ui.listener.GalleryListener
import com.bumptech.glide.Glide
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.presentation.activities.ChangeNickNameActivity
import com.rallavik.messenger.presentation.activities.ChangePasswordActivity
import com.rallavik.messenger.presentation.activities.StatusActivity
import com.rallavik.messenger.utils.ChatUtils
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.doAsync
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class ProfileActivity : BaseActivity() {

    private var nickUser:String = ""

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, ProfileActivity::class.java))
        }
        /**
         * The extras Bundle is passed as the startActivity options argument rather than put on the
         * Intent, so the started activity does not see it through its intent extras.
         */
        fun startWithExtras(context: Context, extras: Bundle?) {
            context.startActivity(Intent(context, ProfileActivity::class.java), extras)
        }
    }

    /**
     * Half the screen size in pixels, used as the target size for decodeScaledJpeg; a 1080x1920
     * screen gives 540x960 under integer division.
     */
    private var halfWidth: Int = 0
    private var halfHeight: Int = 0

    /**
     * Set true after an upload fails and false after one succeeds; while true, the resume refresh
     * skips loading the server avatar over whatever the view currently shows.
     */
    private var photoFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        lockPasscode()

        // Restores the capture target under the same key that onSaveInstanceState writes, so a
        // camera result delivered to a recreated activity still finds the file.
        if (savedInstanceState != null) {
            val path = savedInstanceState.getString("current_photo_file_path")
            if (path != null) {
                photoFile = File(path)
            }
        }
        val metrics = resources.displayMetrics
        halfWidth = metrics.widthPixels / 2
        halfHeight = metrics.heightPixels / 2

        this.findViewById<CircleImageView>(ViewIds.profileAvatarView).setOnClickListener { view ->
            val builder = AlertDialog.Builder(view.context)
            val option1 = getString(R.string.ProfileActionTakePhoto)
            val option2 = getString(R.string.ProfileActionPickPhoto)
            val option3 = getString(R.string.ProfileActionRemovePhoto)
            // The which index follows the array order: 0 takes a photo, 1 picks from the gallery,
            // 2 resets to the default picture.
            builder.setItems(arrayOf<CharSequence>(option1, option2, option3)) { dialog, which ->
                if (which == 0) {
                    // Request code 16 is matched in onRequestPermissionsResult, which continues to
                    // refreshSession only once the camera is granted.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(arrayOf<String>(Manifest.permission.CAMERA), 16)
                        }
                    } else {
                        refreshSession()
                    }
                } else if (which == 1) {
                    showFilePicker()
                } else if (which == 2) {
                    setDefaultAvatar()
                }
            }
            val dialog = builder.create()
            dialog.show()
        }

        this.findViewById<TextView>(ViewIds.statusTextView).setOnClickListener {view ->
           StatusActivity.start(this@ProfileActivity)
        }

        this.findViewById<TextView>(ViewIds.nickName).setOnClickListener {view ->
            ChangeNickNameActivity.start(this@ProfileActivity, nickUser)
        }

        this.findViewById<Button>(ViewIds.changePasswordButton).setOnClickListener {view ->
            startActivity(Intent(this, ChangePasswordActivity::class.java))
        }

    }

    override fun onResume() {
        super.onResume()
        checkPasscodeLock()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (photoFile != null) {
            outState.putString("current_photo_file_path", photoFile!!.absolutePath)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 80 is the one refreshSession uses for the capture intent; a cancelled
        // capture returns another result code and is ignored.
        if (requestCode == 80 && resultCode === Activity.RESULT_OK) {
            if (ChatUtils.helpers.isNetworkConnected()) {
                val result = ArrayList<MediaItem>()
                // Wraps the file the camera wrote into as a single MediaItem with id 0. When
                // photoFile is null, the list handed to uploadPhotos stays empty.
                val item = if (photoFile != null) MediaItem(0,photoFile!!.absolutePath, "") else null
                item?.title = "image"
                item?.setSilent(true)
                if (item != null) {
                    result.add(item)
                }
                uploadPhotos(result)
            } else {
                Toast.makeText(this, R.string.ProfileInternetConnectionRequired, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 16) {
            // An empty grantResults array, as from an interrupted request, is treated the same as
            // a denial.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                refreshSession()
            }
        }
    }

    /**
     * Called from every onResume, so the screen reflects the account each time it returns. The
     * account is read inside the doAsync block, and every view update is posted with runOnUiThread.
     */
    private fun checkPasscodeLock() {
        // The account is read off the main thread; every view change below is posted back with
        // runOnUiThread.
        doAsync {
            val account = SessionManager.getInstance().account
            account?.let {
                val avatar = account.avatar
                // If the last upload failed, the server avatar is not reloaded, so the view keeps
                // what it showed before.
                if (avatar != null && !photoFailed) {
                    runOnUiThread {
                        Glide.with(this@ProfileActivity).load(avatar).into(this@ProfileActivity.findViewById<CircleImageView>(
                            ViewIds.profileAvatarView))
                    }
                }
                runOnUiThread {
                    this@ProfileActivity.findViewById<TextView>(ViewIds.statusTextView).text = account.phone
                    this@ProfileActivity.findViewById<TextView>(ViewIds.emailTextView).text = account.displayName
                    // Maps the stored addon level id to a label: 1 gives SHIELD, 3 TANK, 5 BUNKER,
                    // 11 PENTAGON, and any other id, e.g. 2, leaves the field blank.
                    val levelString = when (ChatDatabase.getUserStorage().getAddonLevelId()) {
                        1-> "SHIELD"
                        3-> "TANK"
                        5-> "BUNKER"
                        11-> "PENTAGON"
                        else -> ""
                    }
                    this@ProfileActivity.findViewById<TextView>(ViewIds.levelTextView).text = levelString
                    // The stored expiration value is read as epoch milliseconds and shown as
                    // day/month/year in the device's default locale and time zone.
                    var df = SimpleDateFormat("dd/MM/yyyy")
                    val value = df.format(Date(ChatDatabase.getUserStorage().getExpirationDate()))
                    val timestamp = account.timestamp
                    this@ProfileActivity.findViewById<TextView>(ViewIds.expirationDateTextView).text = value.toString()
                    this@ProfileActivity.findViewById<TextView>(ViewIds.phoneTextView).text = timestamp.toString()
                    this@ProfileActivity.findViewById<TextView>(ViewIds.nickName).text = account.sessionId
                    // nickUser is assigned only here; a tap on nickName before this runs opens
                    // the editor with an empty field.
                    nickUser = account.sessionId

                    this@ProfileActivity.findViewById<TextView>(ViewIds.firstName).text = account.firstName
                    this@ProfileActivity.findViewById<TextView>(ViewIds.lastName).text = account.lastName
                    // Turns dashes into slashes, e.g. "1990-05-17" becomes "1990/05/17"; a null
                    // birthdate sets null text.
                    this@ProfileActivity.findViewById<TextView>(ViewIds.birthdate).text = account.birthdate?.replace("-","/")

                    // Re-attached on every refresh, replacing the previous listener, and only once
                    // an account exists.
                    this@ProfileActivity.findViewById<TextView>(ViewIds.availableHours).setOnClickListener {view ->
                        OfficeHoursActivity.start(this@ProfileActivity)
                    }

                }
            }
        }
    }

    /**
     * Camera output file, created in refreshSession, read in onActivityResult and saved across
     * recreation by onSaveInstanceState.
     */
    private var photoFile: File? = null

    private fun refreshSession() {
        // Capture runs only while isStorageEnabled returns false; otherwise a dialog offers the
        // gallery instead.
        if (!GeneralPreferences.isStorageEnabled()) {
            val videoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // With no activity able to handle image capture, nothing happens and no message is
            // shown.
            if (videoIntent.resolveActivity(packageManager) != null) {
                try {
                    // On IOException a toast is shown and photoFile keeps its earlier value, so
                    // the null check below decides whether capture still starts.
                    photoFile = ChatUtils.helpers.createJpegFile()
                } catch (ex: IOException) {
                    Toast.makeText(this@ProfileActivity, R.string.ProfilePhotoFailed, Toast.LENGTH_SHORT).show()
                }
                if (photoFile != null) {
                    videoIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    // The authority string must match the FileProvider declared in the app
                    // manifest, or getUriForFile throws.
                    var uriForFile = FileProvider.getUriForFile(this, "com.rallavik.messenger.fileprovider", photoFile!!)

                    // Each package that can answer the capture intent is granted read and write
                    // access to the content URI, so whichever camera app the user picks can write
                    // the image.
                    val packageNames = ArrayList<String>()
                    for (info in packageManager.queryIntentActivities(videoIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                        val packageName = info.activityInfo.packageName
                        packageNames.add(packageName)
                    }

                    for (packageName in packageNames) {
                        this@ProfileActivity.grantUriPermission(packageName, uriForFile, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
                    }
                    videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile)
                    // The result arrives in onActivityResult under code 80.
                    startActivityForResult(videoIntent, 80)
                }
            }
        } else {
            showPhotoError(this@ProfileActivity)
        }
    }

    /**
     * Opens the gallery in images mode; only the first selected item is used, and an empty path or
     * no network shows the failure toast without uploading.
     */
    private fun showFilePicker() {
        val gallery = GalleryBuilder(this)
        gallery.setTitle("Profile")
        gallery.setType(0)
        gallery.setListener(object: GalleryListener{
                override fun onFilesSelected(mediaItems: java.util.ArrayList<MediaItem>) {
                    if( mediaItems[0].path.length > 0 && ChatUtils.helpers.isNetworkConnected()){
                        // Decodes the picked image scaled against half the screen size to limit
                        // the size of the upload.
                        val bmp = ChatUtils.helpers.decodeScaledJpeg(mediaItems[0].path, halfWidth, halfHeight)
                        if(bmp != null ){
                            // On success the decoded bitmap is shown and photoFailed is cleared;
                            // on failure the flag is set so the next resume does not overwrite the
                            // view.
                            SessionManager.getInstance().uploadAvatar(bmp) {result ->
                                if (result) {
                                    Glide.with(this@ProfileActivity).load(bmp).into(this@ProfileActivity.findViewById<CircleImageView>(
                                        ViewIds.profileAvatarView))
                                    photoFailed = false
                                }else {
                                    photoFailed = true
                                    Toast.makeText(this@ProfileActivity, R.string.ProfilePhotoFailed, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }else{
                        Toast.makeText(this@ProfileActivity, R.string.ProfilePhotoFailed, Toast.LENGTH_SHORT).show()
                    }
                }
            })
        gallery.openImages()
    }

    private fun setDefaultAvatar() {
            // The default picture is read as a BitmapDrawable, so this cast requires
            // R.drawable.no_picture to be a bitmap resource; it is compressed to JPEG at quality
            // 100 and uploaded as bytes.
            val bmp = (ApplicationSingleton.getAppContext().getDrawable(R.drawable.no_picture) as BitmapDrawable).bitmap
            val stream = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            val byteArray = stream.toByteArray()

            SessionManager.getInstance().uploadAvatar(byteArray) { result ->
               if (result) {
                   // On success the view loads the drawable resource directly rather than the
                   // uploaded bytes.
                   Glide.with(this@ProfileActivity).load(R.drawable.no_picture).into(
                       this@ProfileActivity.findViewById<CircleImageView>(
                           ViewIds.profileAvatarView
                       )
                   )
                   photoFailed = false
               } else {
                   photoFailed = true
                   Toast.makeText(this@ProfileActivity, R.string.ProfilePhotoFailed, Toast.LENGTH_SHORT).show()
               }
            }
    }

    /**
     * Looks up R.id.toolbar, so it must run after setContentView; it installs the toolbar as the
     * action bar with an up arrow and the session display name as its title.
     */
    private fun lockPasscode() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        val ab = supportActionBar
        if (ab != null) {
            ab!!.setDisplayHomeAsUpEnabled(true)
            ab!!.setHomeButtonEnabled(true)
            ab!!.title = SessionManager.getInstance().displayName
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The parameter named dialog is the Context the dialog is built with.
     */
    private fun showPhotoError(dialog: Context) {
        val builder = android.app.AlertDialog.Builder(dialog)
        builder.setTitle(R.string.ProfileMessageTitleFailed)
        builder.setMessage(R.string.ProfileMessageAlertDialog)
        // The positive button opens the gallery, whose chosen picture is uploaded as the avatar.
        builder.setPositiveButton(R.string.ProfileDialogDownloadOk) { dialogInterface, i ->
            showFilePicker()

        }
        builder.setNegativeButton(R.string.ProfileDialogDownloadCancel, DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
        })
        builder.show()
    }

    /**
     * Starts an ACTION_GET_CONTENT chooser with startActivity, so no result comes back to this
     * activity.
     */
    private fun pickFile(ctx: Context) {
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "file/*"
        ctx.startActivity(intent)
    }

    /**
     * Opens the gallery viewer preselected with the given items (an empty list when null); on
     * confirmation the first item is decoded at half screen size and uploaded the same way as a
     * gallery pick.
     */
    private fun uploadPhotos(images: ArrayList<MediaItem>?){
        val gallery = GalleryBuilder(this)
        gallery.setType(0)
        gallery.setSelectedPhotos(images ?: ArrayList())
        gallery.setListener(object: GalleryListener{
                override fun onFilesSelected(mediaItems: java.util.ArrayList<MediaItem>) {
                   val bmp = ChatUtils.helpers.decodeScaledJpeg(mediaItems[0].path, halfWidth, halfHeight)
                   if(bmp != null ){
                       SessionManager.getInstance().uploadAvatar(bmp) {result ->
                           if (result) {
                               Glide.with(this@ProfileActivity).load(bmp).into(this@ProfileActivity.findViewById<CircleImageView>(
                                   ViewIds.profileAvatarView))
                               photoFailed = false
                           }else {
                               photoFailed = true
                               Toast.makeText(this@ProfileActivity, R.string.ProfilePhotoFailed, Toast.LENGTH_SHORT).show()
                           }
                       }
                   }
                }
            })
        gallery.openViewer()
    }
}

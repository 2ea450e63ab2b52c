/*
 * Profile setup screen where the user enters a nickname and picks an avatar from the camera or the
 * gallery, with ProfilePresenter driving the logic. Clicks and lifecycle steps go to the
 * presenter. The overridden VoiceRecordView methods are the screen's actions, whatever their
 * names: they show dialogs and toasts, open the camera or gallery, lock the form while busy, draw
 * the avatar, and leave the screen. A camera shot is written to photoFile, comes back under
 * request code 80, and is reopened in the gallery viewer before the presenter receives it. Most
 * network-bound steps check Helpers.isNetworkConnected first.
 */
package com.rallavik.messenger.presentation.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.view.VoiceRecordView
import com.rallavik.messenger.eventbus.UpdateUserInfo
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.presenters.ProfilePresenter
import com.rallavik.messenger.utils.ChatUtils.Helpers
import com.rallavik.messenger.utils2.hide as gone
import com.rallavik.messenger.utils2.show as visible
import app.gallery.Gallery.Builder as GalleryBuilder
import app.ui.listener.GalleryListener
import app.media.model.MediaItem
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import java.io.IOException
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SetUserBasicInfoActivity : BaseActivity(), VoiceRecordView {

    private val presenter = ProfilePresenter()

    private lateinit var avatarView: CircleImageView
    private lateinit var nickNameField: EditText
    private lateinit var nextButton: Button
    private lateinit var progressBar: ProgressBar

    /**
     * Shows a two-item chooser. Item index 0 calls presenter.onBackPressed and index 1 calls
     * presenter.onGalleryClick; any other index does nothing.
     */
    override fun showRecordButton() {

        val builder = AlertDialog.Builder(this)
        val options = arrayOf<CharSequence>(getString(R.string.ProfileActionTakePhoto), getString(R.string.ProfileActionPickPhoto))
        builder.setItems(options) { dialog, which ->
            when (which) {
                0 -> {
                    presenter.onBackPressed()
                }
                1 -> {
                    presenter.onGalleryClick()
                }
            }
        }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Launches a GET_CONTENT picker with startActivity, so no result comes back to
     * onActivityResult.
     */
    override fun showCancelHint() {

        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "file/*"
        startActivity(intent)

    }

    override fun showRecording() {

        Toast.makeText(this, R.string.RequiredNickname, Toast.LENGTH_SHORT).show()
    }

    /**
     * Locks the form while work is in progress: both inputs are disabled and the spinner is shown.
     * showError undoes exactly these three changes.
     */
    override fun hideRecording() {
        nextButton.isEnabled = false
        avatarView.isEnabled = false
        progressBar.visible()
    }

    override fun showSendButton() {

        Toast.makeText(this, R.string.ProfilePhotoFailed, Toast.LENGTH_SHORT).show()

    }

    /**
     * Takes one of three paths. If camera permission is missing, it asks for it (code 16, Android
     * M and later only). If permission is granted and GeneralPreferences.isStorageEnabled() is
     * false, it launches the camera. Otherwise it calls presenter.onSaveClick.
     */
    override fun hideSendButton() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), 16)
            }
        } else if (!GeneralPreferences.isStorageEnabled()){
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (intent.resolveActivity(packageManager) != null) {
                // photoFile is reset before creation so a file from an earlier attempt is never
                // reused. If creation fails, showSendButton shows a toast and no camera is
                // launched.
                photoFile = null
                try {
                    photoFile = Helpers.createJpegFile()
                } catch (ex: IOException) {
                    ex.printStackTrace()
                    showSendButton()
                }
                // The property is copied into a local val so the null check can smart-cast it.
                val photoFile = photoFile
                if (photoFile != null) {
                    // Assigning flags replaces any flags set earlier, leaving only the read grant.
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    val photoURI = FileProvider.getUriForFile(this@SetUserBasicInfoActivity, "com.rallavik.messenger.fileprovider", photoFile)
                    // Every camera app that can handle the intent may read and write the target file
                    val resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    val packageNames = ArrayList<String>(resInfoList.size)
                    for (resolveInfo in resInfoList) {
                        packageNames.add(resolveInfo.activityInfo.packageName)
                    }
                    for (packageName in packageNames) {
                        grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

                    // Request code 80 is the value onActivityResult matches to pick up the
                    // captured photo.
                    startActivityForResult(intent, 80)
                }
            }

        }else{
            presenter.onSaveClick()
        }
    }

    /**
     * Chosen images reach the presenter only when Helpers.isNetworkConnected() is true; otherwise
     * onRetryClick runs.
     */
    override fun resetTimer() {

        val i = GalleryBuilder(this)

        i.setTitle("Multimedia")
        // Both gallery entry points use type 0. This one opens a fresh image picker with no
        // preselected items.
        i.setType(0)
        i.setListener(object : GalleryListener {
            override fun onFilesSelected(fileSelected: ArrayList<MediaItem>) {
                if (Helpers.isNetworkConnected()) {
                    presenter.onPhotoSelected(fileSelected)
                } else {
                    presenter.onRetryClick()
                }
            }
        })
        i.openImages()
    }

    /**
     * Only false leaves the screen, by running the normal back handling and then finish. true
     * changes nothing.
     */
    override fun setLocked(locked: Boolean) {

        if (!locked) {
            super.onBackPressed()
            finish()
        }
    }

    override fun hideKeyboard() {

        // This dialog uses the framework AlertDialog builder, while showRecordButton uses the
        // AppCompat one.
        val builder = android.app.AlertDialog.Builder(this)
        builder.setTitle(R.string.ProfileMessageTitleFailed)
        builder.setMessage(R.string.ProfileMessageAlertDialog)
        // OK opens the gallery through presenter.onGalleryClick; cancel only dismisses.
        builder.setPositiveButton(R.string.ProfileDialogDownloadOk) { _, which ->
            presenter.onGalleryClick()
        }
        builder.setNegativeButton(R.string.ProfileDialogDownloadCancel, DismissClickListener)

        builder.show()
    }

    override fun dismissDialog() {

        Toast.makeText(this, R.string.ProfileInternetConnectionRequired, Toast.LENGTH_SHORT).show()
    }

    /**
     * Moves on to HomeActivity. Finishing here keeps back from returning to the profile form.
     */
    override fun startTimer() {

        HomeActivity.start(this)
        finish()
    }

    /**
     * Glide refuses to start a load for a destroyed activity, hence the early return. The bytes
     * are decoded to a bitmap and drawn into the avatar scaled to 80 by 80.
     */
    override fun sendAudio(photo: ByteArray) {

        if (isDestroyed()) {
            return
        }

        Glide.with(this)
                .asBitmap()
                .load(BitmapFactory.decodeByteArray(photo, 0, photo.size))
                .apply(RequestOptions().override(80, 80))
                .into(avatarView)
    }

    override fun showError() {
        nextButton.isEnabled = true
        avatarView.isEnabled = true
        progressBar.gone()
    }

    /**
     * Set in hideSendButton and read in onActivityResult. It is the camera's output file for the
     * pending capture.
     */
    private var photoFile: File? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code, or a cancelled capture, is ignored. If photoFile is null,
        // nothing happens even when online.
        if (requestCode == 80 && resultCode == Activity.RESULT_OK) {
            if (Helpers.isNetworkConnected()) {
                val photos = ArrayList<MediaItem>()
                // The shot is wrapped as a MediaItem with id 0 and the file's absolute path. It is
                // then passed preselected to showPicker, so the user sees it in the viewer before
                // it goes to the presenter.
                val photo = photoFile?.absolutePath?.let { MediaItem(0, it, "") }
                if (photo != null) {
                    photo.apply {
                        title = "image"
                        setSilent(true)
                    }
                    photos.add(photo)

                    showPicker(photos)
                }
            } else {
                presenter.onRetryClick()
            }
        }
    }

    /**
     * EventBus delivers UpdateUserInfo on the main thread. Each event makes the presenter reload
     * the photo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updatePhoto(update: UpdateUserInfo) {

        presenter.loadPhoto()
    }

    /**
     * Back does not call super here, so it does not close the screen by itself. In the code shown,
     * the screen closes only through setLocked(false) or startTimer.
     */
    override fun onBackPressed() {
        presenter.updateEmptyState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_info_user)

        // The views are lateinit, so they must be bound before the listeners below use them.
        refreshSession()

        // Online, the typed nickname goes to presenter.onNickNameChanged. Offline,
        // presenter.onCameraClick runs instead.
        nextButton.setOnClickListener {

            if (Helpers.isNetworkConnected()) {
                presenter.onNickNameChanged(nickNameField.text.toString())
            } else {
                presenter.onCameraClick()
            }
        }

        avatarView.setOnClickListener {
            presenter.onCancelClick()
        }

    }

    private fun refreshSession() {

        avatarView = findViewById(R.id.circleview)
        nickNameField = findViewById(R.id.nicknameUser)

        nextButton = findViewById(R.id.button_next)
        progressBar = findViewById(R.id.progressBar)

        val dm = resources.displayMetrics
        val screenWidth = dm.widthPixels / 2
        val screenHeight = dm.heightPixels / 2

    }

    /**
     * Same listener logic as resetTimer, but the photos given here are preselected and the gallery
     * opens in viewer mode.
     */
    private fun showPicker(photos: ArrayList<MediaItem>) {

        val gallery = GalleryBuilder(this)
        gallery.setType(0)
        gallery.setSelectedPhotos(photos)
        gallery.setListener(object : GalleryListener {
            override fun onFilesSelected(fileSelected: ArrayList<MediaItem>) {
                if (Helpers.isNetworkConnected()) {
                    presenter.onPhotoSelected(fileSelected)
                } else {
                    presenter.onRetryClick()
                }
            }
        })
        gallery.openViewer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering only in onDestroy means updatePhoto still receives events while the
        // activity is stopped.
        EventBus.getDefault().unregister(this)
    }

    override fun onStart() {
        super.onStart()

        // onStart runs again after every stop. EventBus throws if the same subscriber registers
        // twice, so registration is guarded.
        if (!(EventBus.getDefault()).isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // The view is attached before onRefresh, so the presenter has this activity to call back
        // during the refresh.
        presenter.setView(this)
        presenter.onRefresh()
    }

    /**
     * Opens the profile setup screen from any context with a plain explicit intent.
     */
    companion object Launcher {

        fun start(context: Context) {
            val starter = Intent(context, SetUserBasicInfoActivity::class.java)
            context.startActivity(starter)
        }
    }
}

/*
 * Shows and edits one group chat's details: avatar, title, participant list, notification and
 * self-destruction values, and a leave or delete button. The activity builds
 * GroupChatDetailPresenter with itself and receives the presenter object back through onResult. It
 * forwards clicks to that presenter and is driven back through ParticipantPresenter callbacks,
 * which apply view changes through runOnUiThread. A new avatar can come from the camera (request
 * 80), the gallery library or the file chooser (request 81); each path ends in
 * FileHelper.prepareImage and presenter.showAvatar. EventBus events arrive only between onStart
 * and onStop, and presenter.start runs on every onResume.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.SharedElementCallback
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.cache.ContactCacheImpl
import com.rallavik.messenger.chat.adapter.GroupOccupantsAdapter
import com.rallavik.messenger.chat.events.KickMessage
import com.rallavik.messenger.chat.media.MultimediaGridActivity
import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.presentation.presenters.GroupChatDetailPresenter
import com.rallavik.messenger.chatview.ChatOptionsViewModel
import com.rallavik.messenger.chatview.ParticipantPresenter
import com.rallavik.messenger.chatview.ParticipantView
import com.rallavik.messenger.eventbus.MucNotFound
import com.rallavik.messenger.eventbus.XMPPErrorEvent
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.presentation.activities.HomeActivity
import com.rallavik.messenger.ui.components.ListDividerDecoration
import com.rallavik.messenger.ui.components.SquareImageView
import com.rallavik.messenger.utils.FileHelper
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import com.rallavik.messenger.xmpp.JidRallavik

import app.gallery.Gallery.Builder as GalleryBuilder
import app.media.model.MediaItem
import app.ui.listener.GalleryListener

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Activity for manage the specific chat room.
 * management of the chat room.
 */

class GroupChatDetailActivity : BaseActivity(), ParticipantPresenter {

    /**
     * Menu from the latest onPrepareOptionsMenu call; onParticipantBack adds the edit item to it
     * and does nothing while it is still null.
     */
    private var menu: Menu? = null
    private var participantsAdapter: GroupOccupantsAdapter? = null
    /**
     * Assigned only in onResult. Every click handler and onResume call into it, so onResult must
     * have run before the first of those, or the lateinit access throws.
     */
    private lateinit var presenter: ParticipantView
    /**
     * Target file for the camera capture. It is saved under "photoFile" in onSaveInstanceState and
     * restored at the start of onCreate, so the request-80 result can still find it if the
     * activity was recreated while the camera was open.
     */
    private var photoFile: File? = null
    private lateinit var addButton: LinearLayout
    private lateinit var leaveButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var imageView: SquareImageView
    private lateinit var toolbar: Toolbar
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null saved path (no capture pending) leaves photoFile null, because let is skipped.
        savedInstanceState?.getString("photoFile")?.let { photoFile = File(it) }

        setContentView(R.layout.activity_group_chat_detail)

        progressBar = findViewById(R.id.progressBar)
        imageView = findViewById(R.id.image)
        imageView.setImageResource(R.drawable.group_default_icon)
        toolbar = findViewById(R.id.toolbar)
        recyclerView = findViewById(R.id.recycler_contacts)
        addButton = findViewById(R.id.button_add)
        leaveButton = findViewById(R.id.button_leave)
        val share = findViewById<LinearLayout>(R.id.linearFileShare)
        val notification = findViewById<LinearLayout>(R.id.linearNotifications)
        val messageDuration = findViewById<LinearLayout>(R.id.linearMessageDuration)
        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar)
        val dm = getResources().getDisplayMetrics()
        val width = dm.widthPixels / 2
        val height = dm.heightPixels / 2
        // The adapter starts empty and is filled later by showParticipants; tapping a row hands
        // that participant to presenter.showParticipant.
        participantsAdapter = GroupOccupantsAdapter(ArrayList<Participant>(), (object : GroupOccupantsAdapter.OccupantClickListener {
            override fun onItemClick(occupant: Participant) {
                presenter.showParticipant(occupant)
            }
        }))
        // The screen needs a "jid" string extra, which start2 supplies; without it the activity
        // finishes before any view or presenter setup.
        val extras = getIntent().getExtras()!!
        val jid = extras.getString("jid")
        if (jid == null) {
            finish()
            return
        } else {
            // The created object is not kept in this class; the presenter field is filled only
            // when onResult is called with it.
            GroupChatDetailPresenter(JidRallavik(jid), this, ChatManager2.ChatDependencies.getInstance(), ChatRepository.factory.getInstance(), ContactCacheImpl.Companion.getInstance())
            collapsingToolbarLayout.setContentScrimColor(ContextCompat.getColor(this,
                    R.color.Primary))
            collapsingToolbarLayout.setStatusBarScrimColor(ContextCompat.getColor(this,
                    R.color.Primary))
            if (Build.VERSION.SDK_INT >= 21) {
                // The enter transition is held until setup is done and is released by
                // startPostponedEnterTransition at the end of this branch.
                postponeEnterTransition()
                imageView.setTransitionName("mAvatartransition")
                toolbar.setTransitionName("toolbartransition")
                setEnterSharedElementCallback(object : SharedElementCallback() {
                    // Replaces whatever mapping the framework built with exactly two shared
                    // elements, the avatar and the toolbar, under the transition names set just
                    // above.
                    override fun onMapSharedElements(names: MutableList<String>, sharedElements: MutableMap<String, View>) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            sharedElements.clear()
                            names.clear()
                            names.add(imageView.getTransitionName())
                            names.add(toolbar.getTransitionName())
                            sharedElements.clear()
                            sharedElements.put(toolbar.getTransitionName(), toolbar)
                            sharedElements.put(imageView.getTransitionName(), imageView)
                        }
                    }
                })
            }
            setupToolbar()
            setupRecyclerView()
            // With a network the add button calls presenter.hideParticipantList, otherwise
            // presenter.showParticipantEmpty; the activity makes no other check here.
            addButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (FileHelper.isNetworkAvailable()) {
                        presenter.hideParticipantList()
                    } else {
                        presenter.showParticipantEmpty()
                    }
                }
            })
            imageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val builder = androidx.appcompat.app.AlertDialog.Builder(this@GroupChatDetailActivity)
                    val camera = getString(R.string.ProfileActionTakePhoto)
                    val photo = getString(R.string.ProfileActionPickPhoto)
                    val cancel = getString(R.string.ProfileActionRemovePhoto)
                    // Item indexes follow the array order: 0 is the camera string, 1 the
                    // pick-photo string, 2 the remove-photo string, and the when below branches on
                    // that index.
                    builder.setItems(arrayOf<CharSequence>(camera, photo, cancel), object : DialogInterface.OnClickListener {

                        override fun onClick(dialogInterface: DialogInterface, i: Int) {
                            when (i) {
                                // Without camera permission, API 23+ asks for it with request code
                                // 16 and nothing else happens on this tap; with permission,
                                // checkPasscodeLock starts the capture flow.
                                0 -> if (ContextCompat.checkSelfPermission(this@GroupChatDetailActivity,
                                                Manifest.permission.CAMERA) !=
                                        PackageManager.PERMISSION_GRANTED) {
                                    // Permission is not granted
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        this@GroupChatDetailActivity.requestPermissions(arrayOf<String>(Manifest.permission.CAMERA), 16)
                                    }
                                } else checkPasscodeLock()
                                1 -> presenter.showParticipantError()
                                2 -> presenter.hideParticipantSearch()
                            }
                        }
                    })
                    val alertDialog = builder.create()
                    alertDialog.show()
                }
            })
            // The three option rows forward straight to presenter methods; the activity adds no
            // state of its own here.
            share.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    presenter.showParticipantMenu()
                }
            })
            notification.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    presenter.hideParticipantMenu()
                }
            })
            messageDuration.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    presenter.showParticipantInvite()
                }
            })
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startPostponedEnterTransition()
            }
            return
        }
    }

    companion object {
        /**
         * Builds the intent carrying the "jid" extra that onCreate requires.
         */
        fun start2(context: Context, jid: String) {
            val intent = Intent(context, GroupChatDetailActivity::class.java)
            intent.putExtra("jid", jid)
            context.startActivity(intent)
        }
    }

    /**
     * Opens the chat for the given RallavikChat and closes this screen, so back does not return
     * here.
     */
    override fun bindParticipantChat(rallavikChat: RallavikChat) {
        ChatActivity.start(this, rallavikChat)
        finish()
    }

    override fun onAvatarPicked(avatar: File) {
        runOnUiThread(object : Runnable {
            override fun run() {
                // Disk and memory caching are both turned off, so a file rewritten at the same
                // path is reloaded rather than served from Glide's cache.
                Glide.with(this@GroupChatDetailActivity)
                        .load(avatar)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                        .apply(RequestOptions.skipMemoryCacheOf(true)).into(imageView)
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled: Boolean = true
        when (item.getItemId()) {
            android.R.id.home -> {
                onBackPressed()
                handled = true
            }
            R.id.edit_group -> {
                presenter.showParticipantList()
                handled = true
            }
            else -> handled = super.onOptionsItemSelected(item)
        }
        return handled
    }

    /**
     * The menu is cleared and stored on every prepare. Items are added only later, when the
     * presenter calls onParticipantBack, so without that callback the menu stays empty.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.clear()
        this.menu = menu
        presenter.refreshParticipants()
        return true
    }

    override fun onParticipantBack() {
        val item = menu?.add(0, R.id.edit_group, 0, R.string.GroupChatDetailEdit)
        item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        item?.setIcon(R.drawable.pencil)
    }

    /**
     * When GeneralPreferences reports storage as not enabled, the camera capture starts. Otherwise
     * the camera-unavailable dialog offers the file chooser instead. If no activity resolves
     * ACTION_IMAGE_CAPTURE, nothing happens.
     */
    private fun checkPasscodeLock() {
        if (!GeneralPreferences.instance.isStorageEnabled()) {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    photoFile = FileHelper.createImageFile()
                } catch ( ex: IOException) {
                    // Error occurred while creating the File
                    photoFile = null
                    Toast.makeText(this, R.string.ProfilePhotoFailed, Toast.LENGTH_SHORT).show()
                }
                // A local copy of the mutable field allows the null check to smart-cast for the
                // uses below.
                val photoFile = photoFile
                if (photoFile != null) {
                    takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // The authority string must be the one the app's FileProvider is registered
                    // under, or getUriForFile throws.
                    val photoURI = FileProvider.getUriForFile(this,
                            "com.rallavik.messenger.fileprovider",
                            photoFile)
                    val resInfoList = getPackageManager().queryIntentActivities(
                            takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY)
                    // Each activity that can handle the capture intent gets read and write access
                    // to the content URI, so whichever camera app runs can write the photo into
                    // photoFile.
                    for (resolveInfo in resInfoList) {
                        val packageName = resolveInfo.activityInfo.packageName
                        grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri.fromFile(photoFile))
                    }
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    // The result comes back to onActivityResult under request code 80, which reads
                    // photoFile again.
                    startActivityForResult(takePictureIntent, 80)
                }
            }
        } else {
            showCameraUnavailableDialog()
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Undoes refreshSession: hides the progress bar and lets the window take touches again.
     */
    override fun onParticipantsShown() {
        runOnUiThread(object : Runnable {
            override fun run() {
                progressBar.makeGone()
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        })
    }


    /**
     * Shows progress and sets FLAG_NOT_TOUCHABLE, so the window ignores all touches until
     * onParticipantsShown or lockPasscode clears the flag.
     */
    fun refreshSession() {
        progressBar.makeVisible()
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    override fun onParticipantsHidden() {
        HomeActivity.start(this)
    }

    /**
     * Renders the image_group drawable to a bitmap and stores it as JPEG at quality 100 in a
     * private "tempFile". It then prepares the file and passes it to presenter.showAvatar with
     * true, whereas the camera and picker paths pass false. This work runs on the calling thread.
     */
    override fun onParticipantsRefresh() {
        val d = getResources().getDrawable(R.drawable.image_group) as android.graphics.drawable.LayerDrawable
        val bitmap: Bitmap = drawableToBitmap(d)
        val bos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
        val bitmapdata = bos.toByteArray()
        val cw = ApplicationSingleton.isExtensionsEnabled()
        // The directory comes from getDir on the object that
        // ApplicationSingleton.isExtensionsEnabled() returns, with MODE_PRIVATE.
        val directory = cw.getDir(Environment.DIRECTORY_PICTURES, Context.MODE_PRIVATE)
        var mypath = File(directory, "tempFile")
        // createNewFile returns false if tempFile already exists, and the FileOutputStream below
        // truncates it, so each call replaces the previous contents.
        mypath.createNewFile()
        val fos = FileOutputStream(mypath)
        fos.write(bitmapdata)
        fos.flush()
        fos.close()
        val photoFile = FileHelper.prepareImage(this, mypath)
        if (photoFile != null) {
            presenter.showAvatar(photoFile, true)
        }

    }

    /**
     * A BitmapDrawable returns its own bitmap. Any other drawable is drawn onto a new ARGB_8888
     * bitmap of its intrinsic size.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            val bitmapDrawable: BitmapDrawable = drawable
            return bitmapDrawable.getBitmap()
        }

        // A missing intrinsic size falls back to one pixel on that side
        val width = if (drawable.getIntrinsicWidth() <= 0) 1 else drawable.getIntrinsicWidth()
        val height = if (drawable.getIntrinsicHeight() <= 0) 1 else drawable.getIntrinsicHeight()
        // Example: a drawable with intrinsic size 96 x 96 gives a 96 x 96 bitmap, and setBounds
        // below stretches the drawable over the whole canvas.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight())
        drawable.draw(canvas)
        return bitmap
    }

    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(this)
        // Fixed size tells RecyclerView that adapter changes do not resize the list itself.
        // Turning off motion-event splitting keeps a multi-finger touch from reaching several rows
        // at once.
        recyclerView.setHasFixedSize(true)
        recyclerView.setMotionEventSplittingEnabled(false)
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.addItemDecoration(ListDividerDecoration(this))
        // participantsAdapter is created in onCreate before setupRecyclerView is called, so it is
        // non-null here.
        recyclerView.setAdapter(participantsAdapter)
    }

    override fun onParticipantRefreshDone() {
        // Opens the gallery library's image picker with type 0. Only the first selected item is
        // used.
        val builder1 = GalleryBuilder(this)
        val title = getString(R.string.ChangeGroupPhotoTitle)
        builder1.setTitle(title)
        builder1.setType(0)
        builder1.setListener((object : GalleryListener {

            override fun onFilesSelected(fileSelected: ArrayList<MediaItem>) {
                // An empty path or no network shows ProfilePhotoFailed; otherwise the file is
                // prepared and sent to the presenter with false.
                if (fileSelected[0].path.length > 0 && FileHelper.isNetworkAvailable()) {
                    val photoFile: File? = FileHelper.prepareImage(this@GroupChatDetailActivity, File(fileSelected[0].path))
                    if (photoFile != null) {
                        presenter.showAvatar(photoFile, false)
                    }

                } else {
                    Toast.makeText(this@GroupChatDetailActivity, R.string.ProfilePhotoFailed, Toast.LENGTH_SHORT).show()
                }
            }
        }))
        builder1.openImages()
    }

    /**
     * Handles request code 80 for the camera and 81 for the file chooser; a cancelled result is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 80) {
            if (resultCode == Activity.RESULT_OK) {
                if (FileHelper.isNetworkAvailable()) {
                    // photoFile is wrapped as a MediaItem with id 0, title "image" and silent set.
                    // If photoFile is null the list stays empty and is still handed to
                    // uploadGroupPhoto.
                    var fromCamera: ArrayList<MediaItem> = ArrayList<MediaItem>()
                    var path: MediaItem? = null
                    if (photoFile != null) {
                        path = MediaItem(0, photoFile!!.absolutePath, "")
                    }
                    if (path != null) {
                        path.title = "image"
                    }
                    if (path != null) {
                        path.setSilent(true)
                    }
                    if (path != null) {
                        fromCamera.add(path)
                    }
                    uploadGroupPhoto(fromCamera)
                } else {
                    Toast.makeText(this@GroupChatDetailActivity, R.string.ProfileInternetConnectionRequired, Toast.LENGTH_SHORT).show()
                }
            }
        } else if (requestCode == 81 && resultCode == Activity.RESULT_OK) {
            // A result with no data URI is dropped silently.
            val uri = data?.data ?: return
            try {
                // The picked content is copied into the single cache file "pickedFile",
                // overwriting any earlier pick. If the resolver returns no stream, no copy is made
                // and prepareImage gets the file as it already is.
                val picked = File(getCacheDir(), "pickedFile")
                getContentResolver().openInputStream(uri)?.use { input ->
                    FileOutputStream(picked).use { output -> input.copyTo(output) }
                }
                val photoFile: File? = FileHelper.prepareImage(this, picked)
                if (photoFile != null) {
                    presenter.showAvatar(photoFile, false)
                }
            } catch (ex: IOException) {
                Toast.makeText(this, R.string.ProfilePhotoFailed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onParticipantClear() {
        onBackPressed()
    }

    override fun onParticipantSearch(groupJid: String) {
        ChangeGroupSubjectActivity.start(this, groupJid)
    }

    override fun onParticipantsLoad() {
        Toast.makeText(this, R.string.GroupChatDetailInternetConnectionRequired, Toast.LENGTH_LONG).show()
    }

    override fun onParticipantStatus(str: String, remoteJid: JidRallavik) {
        MultimediaGridActivity.start(this, str, remoteJid.getBareJidString(), "")
    }

    override fun onParticipantPresence(jidRallavik: JidRallavik) {
        SelfDestructionActivity.start(this, jidRallavik)
    }

    /**
     * The only assignment of presenter; see the field for the ordering this imposes.
     */
    override fun onResult(particitantPresenter: ParticipantView) {
        this.presenter = particitantPresenter
    }

    /**
     * runOnUiThread runs the change at once on the main thread or posts it from any other thread.
     * The setters below rely on this so the presenter can call them from any thread.
     */
    override fun setParticipantsLoading(loading: Boolean) {
        runOnUiThread(object : Runnable {
            override fun run() {
                // The add button's visibility follows the loading flag directly: true shows it,
                // false removes it from layout.
                addButton.setVisibility(if (loading) View.VISIBLE else View.GONE)
            }
        })
    }

    override fun setParticipantInviteVisible(visible: Boolean) {
        runOnUiThread(object : Runnable {
            override fun run() {
                leaveButton.setEnabled(visible)
            }
        })
    }

    override fun setParticipantSearchVisible(visible: Boolean) {
        runOnUiThread(object : Runnable {
            override fun run() {
                progressBar.setVisibility(if (visible) View.VISIBLE else View.GONE)
            }
        })
    }

    override fun showParticipants(participants: List<Participant>) {
        runOnUiThread(object : Runnable {
            override fun run() {
                participantsAdapter?.replaceParticipants(participants)
            }
        })
    }

    /**
     * Confirmation before removing a participant. Yes dismisses the dialog, blocks input through
     * refreshSession, then calls removeParticipant, so the window is already locked when removal
     * starts. No or back-cancel calls presenter.showParticipantSearch instead.
     */
    override fun onParticipantSelected(participant: Participant) {
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setTitle(R.string.app_name)
        val message = resources.getString(R.string.GroupChatDetailAreYouSureDeleteContact,
                participant.getDisplayName())
        builder.setMessage(message)
        builder.setPositiveButton(ApplicationSingleton.isExtensionsEnabled().getString(android.R.string.yes), object : DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
                refreshSession()
                presenter.removeParticipant(participant)
            }
        })
        builder.setNegativeButton(ApplicationSingleton.isExtensionsEnabled().getString(android.R.string.no), object : DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, which: Int) {
                presenter.showParticipantSearch()
                dialog.dismiss()
            }
        })
        builder.setOnCancelListener(object : DialogInterface.OnCancelListener {

            override fun onCancel(dialog: DialogInterface) {
                presenter.showParticipantSearch()
            }
        })
        builder.create().show()
    }

    /**
     * Exit confirmation: yes calls presenter.showParticipantProgress, and no only dismisses
     * through CancelLeaveGroupListener.
     */
    override fun onParticipantsEmpty() {
        val alertDialog: Dialog
        val builder: androidx.appcompat.app.AlertDialog.Builder
        builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setTitle(R.string.app_name)
        builder.setMessage(R.string.GroupChatDetailAreYouSureExitGroup)
        builder.setPositiveButton(ApplicationSingleton.isExtensionsEnabled().getString(android.R.string.yes), object : DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, which: Int) {
                presenter.showParticipantProgress()
            }
        })
        builder.setNegativeButton(ApplicationSingleton.isExtensionsEnabled().getString(android.R.string.no), CancelLeaveGroupListener)
        alertDialog = builder.create()
        alertDialog.show()
    }

    override fun updateParticipantRoles(participant: Participant, participantRoles: List<String>) {
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        // The index passed to setParticipantRole is the position in participantRoles, in the order
        // the list was given.
        builder.setItems(participantRoles.toTypedArray<CharSequence>(), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                presenter.setParticipantRole(which)
            }
        })
        builder.create().show()
    }

    /**
     * Binds the view model: toolbar title, shared-file count, notification label and
     * self-destruction label. The leave button's click listener is replaced on every call. If the
     * chat is disabled, the add button is hidden and the leave button is relabelled to delete and
     * calls finishParticipants. Otherwise it calls hideParticipantInvite.
     */
    override fun setParticipantListener(chatViewModel: ChatOptionsViewModel) {
        runOnUiThread(object : Runnable {
            override fun run() {
                collapsingToolbarLayout.title = chatViewModel.name
                findViewById<TextView>(ViewIds.valuenumberFile).text = chatViewModel.numSharedFile.toString()
                bindNotificationValue(chatViewModel.notificationType)
                bindSelfDestructionValue(chatViewModel.privacyType)
                if (chatViewModel.isDisabled) {
                    addButton.makeGone()
                    leaveButton.text = resources.getString(R.string.GroupDetailActionDeleteGroup)
                    leaveButton.setOnClickListener(object : View.OnClickListener {

                        override fun onClick(view: View) {
                            presenter.finishParticipants()
                        }
                    })
                } else {
                    leaveButton.setOnClickListener(object : View.OnClickListener {

                        override fun onClick(view: View) {
                            presenter.hideParticipantInvite()
                        }
                    })
                }
            }
        })
    }

    override fun onParticipantCount(privacy: Int) {
        val alert1 = androidx.appcompat.app.AlertDialog.Builder(this)
        val list = getString(R.string.GroupChatDetailActionPublicNotifications)
        val semiprivate = getString(R.string.GroupChatDetailActionSemiPrivateNotifications)
        val private = getString(R.string.GroupChatDetailActionPrivateNotifications)
        // privacy preselects index 0 public, 1 semi-private or 2 private. A tap sends that same
        // index to presenter.showParticipantCount at once, before Done is pressed. Done dismisses
        // the dialog and calls presenter.start.
        alert1.setSingleChoiceItems(arrayOf<CharSequence>(list, semiprivate, private), privacy, object : DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, which: Int) {
                var rd = 0
                when (which) {
                    0 -> rd = 0
                    1 -> rd = 1
                    2 -> rd = 2
                }
                presenter.showParticipantCount(rd)
            }
        })
        alert1.setPositiveButton(getString(R.string.GroupChatDetailDone), object : DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
                presenter.start()
            }
        })
        val alertDialog1 = alert1.create()
        alertDialog1.show()
    }

    override fun onParticipantFilter(groupJid: String) {
        AddParticipantActivity.start(this, groupJid)
    }

    /**
     * Delete-group confirmation: yes calls presenter.hideParticipantEmpty, and no only dismisses
     * through CancelDeleteGroupListener.
     */
    override fun onParticipantDismiss() {
        val alertDialog: Dialog
        val builder: androidx.appcompat.app.AlertDialog.Builder
        builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setTitle(R.string.app_name)
        builder.setMessage(R.string.HomeAreYouSureDeleteGroup)
        builder.setPositiveButton(ApplicationSingleton.isExtensionsEnabled().getString(android.R.string.yes), object : DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, which: Int) {
                presenter.hideParticipantEmpty()
            }
        })
        builder.setNegativeButton(ApplicationSingleton.isExtensionsEnabled().getString(android.R.string.no), CancelDeleteGroupListener)
        alertDialog = builder.create()
        alertDialog.show()
    }

    override fun onParticipantRemoved(participant: Participant) {
        ChatDetailActivity.start(this, participant.jid.getBareJidString())
    }

    /**
     * OK opens the system file chooser, whose result arrives as request 81.
     */
    private fun showCameraUnavailableDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.ProfileMessageTitleFailed)
        builder.setMessage(R.string.ProfileMessageAlertDialog)
        builder.setPositiveButton(R.string.ProfileDialogDownloadOk, object : DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, which: Int) {
                openFileChooser()
            }
        })
        builder.setNegativeButton(R.string.ProfileDialogDownloadCancel, CancelDialogListener)
        builder.show()

    }

    override fun onParticipantInvite() {

    }

    /**
     * Started for result 81, so the chosen image comes back to onActivityResult. Throws
     * ActivityNotFoundException if no app handles ACTION_GET_CONTENT.
     */
    private fun openFileChooser() {
        val intent = Intent()
        intent.setAction(Intent.ACTION_GET_CONTENT)
        intent.setType("image/*")
        startActivityForResult(intent, 81)
    }

    override fun onParticipantsRetry() {
        Toast.makeText(this, R.string.GroupChatDetailUpGradeLicense, Toast.LENGTH_SHORT).show()
    }

    /**
     * Values 2, 1 and 0 map to the private, semi-private and public labels. Any other value leaves
     * the current text unchanged.
     */
    private fun bindNotificationValue(value: Int) {
        val PRIVATE = getString(R.string.ChatDetailActionPrivateNotifications)
        val SEMIPRIVATE = getString(R.string.ChatDetailActionSemiPrivateNotifications)
        val PUBLIC = getString(R.string.ChatDetailActionPublicNotifications)
        when (value) {
            2 -> findViewById<TextView>(ViewIds.valueNotification).text = PRIVATE
            1 -> findViewById<TextView>(ViewIds.valueNotification).text = SEMIPRIVATE
            0 -> findViewById<TextView>(ViewIds.valueNotification).text = PUBLIC
        }
    }

    /**
     * The label is picked by value: -1 or 0 gives none, 604801 or 604802 gives read-and-go, and
     * 1..604800 gives self-destruction. For example, 3600 shows self-destruction. A value outside
     * all of these, such as 604803 or -5, leaves the text as it was.
     */
    private fun bindSelfDestructionValue(value: Int) {
        val nonedestruction = getString(R.string.SelfDestructionLockOptionNone)
        val selfdestruction = getString(R.string.SelfDestructionLockOptionSelfdestruction)
        val readngo = getString(R.string.SelfDestructionLockOptionReadNGo)

        if (value == -1 || value == 0) {
            findViewById<TextView>(ViewIds.valueDestruction).text = nonedestruction
        } else if (value == 604801) {
            findViewById<TextView>(ViewIds.valueDestruction).text = readngo
        } else if (value == 604802) {
            findViewById<TextView>(ViewIds.valueDestruction).text = readngo
        } else if (value in 1..604800) {
            findViewById<TextView>(ViewIds.valueDestruction).text = selfdestruction
        }
    }

    /**
     * Opens the gallery viewer with the camera photo preselected. On confirm, the first returned
     * item is prepared and sent to presenter.showAvatar with false.
     */
    private fun uploadGroupPhoto(dataList: ArrayList<MediaItem>) {
        val builder1 = GalleryBuilder(this)
        builder1.setType(0)
        builder1.setSelectedPhotos(dataList)

        builder1.setListener(object : GalleryListener {
            override fun onFilesSelected(fileSelected: ArrayList<MediaItem>) {
                val photoFile: File? = FileHelper.prepareImage(this@GroupChatDetailActivity, File(fileSelected[0].path))
                if (photoFile != null) {
                    presenter.showAvatar(photoFile, false)
                }
            }
        })

        builder1.openViewer()

    }

    /**
     * Runs on the main thread by subscription mode. It shows the event message, then clears the
     * progress bar and input block that refreshSession may have set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun mucNotFound(mucNotFound: MucNotFound) {
        Toast.makeText(this, mucNotFound.message, Toast.LENGTH_SHORT).show()
        lockPasscode()
    }

    /**
     * A KickMessage makes the presenter start again, so the participant list is reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateListWhenUserLeft(event: KickMessage) {
        presenter.start()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun xmppError(xmppError: XMPPErrorEvent) {
        Toast.makeText(this, xmppError.message, Toast.LENGTH_SHORT).show()
        lockPasscode()
    }

    override fun onStart() {
        super.onStart()

        // The isRegistered guard keeps a repeated onStart from registering twice, which EventBus
        // rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Same reset as onParticipantsShown, but applied directly, because the EventBus handlers that
     * call it already run on the main thread.
     */
    private fun lockPasscode() {
        progressBar.makeGone()
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    override fun onStop() {
        // Unregistering here pairs with registration in onStart, so events are only handled while
        // the activity is started.
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including after the camera, the chooser and the
        // child screens opened from here close.
        presenter.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null path is stored when no capture is pending; onCreate then skips restoring it.
        outState.putString("photoFile", photoFile?.absolutePath)
    }

}

/*
 * Shows one album's media in a grid and lets the user pick items through a selection presenter,
 * which is attached while the activity is started. The first pick opens an action mode that counts
 * the picks. Its Ok button confirms the selection, and any other ending cancels it. An OK result
 * under request code 101 is passed back to the caller, and the screen closes.
 */
package com.rallavik.multimedia.presentation.activities

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.gallery.Ids
import com.app.gallery.R.layout as LayoutIds
import app.gallery.Strings
import app.media.model.MediaItem
import app.media.adapter.MediaGridHelper
import app.presenter.SelectionPresenter
import app.gallery.media.presentation.view.AlbumDetailsView
import com.bumptech.glide.Glide
import lib.async.core.runAsync

class AlbumDetailsActivity : BaseActivity(), AlbumDetailsView {

    private lateinit var toolbar: Toolbar
    private lateinit var recyclerViewManager: MediaGridHelper
    /**
     * Non-null only while the action mode is open. onDestroyActionMode uses it to tell Ok apart
     * from any other ending.
     */
    private var actionMode: ActionMode?=null
    private val selection = SelectionPresenter()

    companion object{
        fun launch(activity: Activity) {
            val launchDetails = Intent(activity, AlbumDetailsActivity::class.java)
            // AlbumsActivity checks for request code 101. When onActivityResult below sets
            // RESULT_OK, AlbumsActivity finishes too.
            activity.startActivityForResult(launchDetails, 101)
        }
    }

    override fun notifyDataChanged() {
        recyclerViewManager.adapter?.notifyDataSetChanged()
    }
    private val actionModeCallback = object : ActionMode.Callback{
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when(item.itemId){
                Ids.forward_multimedia -> {
                    selection.confirmSelection()
                    // Cleared before finish, so the destroy callback finds no mode and keeps the
                    // selection that was just confirmed.
                    actionMode = null
                    mode.finish()
                    return true
                }
            }
            return false
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val forwardItem = menu.add(Menu.NONE,Ids.forward_multimedia,Menu.NONE, Strings.ok)
            actionMode = mode
            forwardItem.setTitle(Strings.ok)
            forwardItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returns false because nothing in the menu changes after onCreateActionMode builds
            // it.
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Every end of the mode other than Ok, the back button included, cancels the selection
            // while actionMode is still set.
            if (actionMode!=null) {
                selection.cancelSelection()
            }
            actionMode = null
        }

    }

    override fun getLayoutId(): Int {
        return LayoutIds.activity_single_album
    }

    override fun initViews() {
        toolbar = findViewById(Ids.toolbar)
        val recyclerView = findViewById<RecyclerView>(Ids.recyclerView)
        recyclerViewManager = MediaGridHelper(recyclerView)
    }

    override fun showImages(images: ArrayList<MediaItem>, folderName: String) {
        setupToolbar(toolbar,folderName)

        // The column count follows the orientation at the moment the images are shown.
        recyclerViewManager.setColumns(resources.configuration.orientation)
        recyclerViewManager.setListener(selection)
        recyclerViewManager.updateImages(images)
    }
    override fun onPermissionGranted() {}

    override fun openViewer() {
        ViewerActivity.launch(this)
    }

    override fun notifyItemChanged(position: Int) {
       recyclerViewManager.adapter?.notifyItemChanged(position)
    }
    override fun updateSelectionCount(count: Int) {
        if (actionMode == null){
            // startSupportActionMode calls onCreateActionMode, which stores the mode in
            // actionMode, so the title below is set on the first pick as well.
            startSupportActionMode(actionModeCallback)
        }
        actionMode?.let{
            // The count fills the format argument of the string resource; for example, three picks
            // put 3 in the title.
            val title = String.format(resources.getString(Strings.select_image_picture), count)
            it.setTitle(title)
        }
    }

    override fun finishActionMode() {
        actionMode?.finish()
    }

    override fun showLimitReached() {
        val message = getString(Strings.limitSelection)
        showSnackbar(message)
    }

    override fun showFileNotFound() {
        val message = getString(Strings.notExitFile)
        showSnackbar(message)
    }

    override fun onStart() {
        super.onStart()
        // The presenter is attached before restoreSelection, so it has a view to report to while
        // it restores.
        selection.attachView(this)
        selection.restoreSelection()
    }

    override fun onStop() {
        super.onStop()
        selection.detachView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        selection.detachView()
        // Glide requires clearDiskCache to run off the main thread, so it runs in a background
        // task each time this screen is destroyed.
        runAsync(doOnBackground = {
            Glide.get(this@AlbumDetailsActivity).clearDiskCache()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An OK under code 101 is passed on with setResult, so the activity that launched this one
        // also receives RESULT_OK.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }
}

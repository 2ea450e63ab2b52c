/*
 * Lists albums as a grid of folders and opens an album's details when one is tapped. Albums load
 * only after permission is granted: the presenter is attached at that point and answers with
 * showAlbums or showPlaceholder. Both of those switch to the UI thread before they touch views.
 * The tapped album goes to the presenter before AlbumDetailsActivity starts, and an OK result from
 * that screen closes this one.
 */
package com.rallavik.multimedia.presentation.activities

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.gallery.Gallery
import app.gallery.Ids
import com.app.gallery.R.layout as LayoutIds
import app.media.model.Album
import app.media.adapter.FolderAdapter
import app.media.adapter.MediaGridHelper
import app.presenter.AlbumPresenter
import app.gallery.media.presentation.view.AlbumsView

class AlbumsActivity : BaseActivity(), AlbumsView{

    private lateinit var toolbar: Toolbar
    private lateinit var filesNotAvailable: TextView
    private var recyclerView: RecyclerView?= null
    private lateinit var recyclerViewManager: MediaGridHelper
    private val presenter = AlbumPresenter()
    private var albumAdapter: FolderAdapter?=null

    companion object{
        fun launch(activity: Activity) {
            activity.startActivity(Intent(activity, AlbumsActivity::class.java))
        }
    }

    override fun getLayoutId(): Int {
       return LayoutIds.activity_album
    }

    override fun initViews() {
        toolbar = findViewById(Ids.toolbar)
        recyclerView = findViewById(Ids.recyclerView)
        filesNotAvailable = findViewById(Ids.placeholderTextView)

        // The grid helper is built before any album arrives, but the adapter is attached to the
        // list only in showAlbums.
        recyclerViewManager = MediaGridHelper(recyclerView!!)
        recyclerViewManager.setColumns(resources.configuration.orientation)
        val imageLoader = Gallery.config.imageLoader
        albumAdapter = FolderAdapter(imageLoader){ album ->

            presenter.saveAlbum(album)
            AlbumDetailsActivity.launch(this)
        }
    }

    override fun onPermissionGranted() {
        presenter.attachView(this)
        presenter.loadAlbums()
    }
    override fun showAlbums(albums: List<Album>) {
        // Views change only through runOnUiThread, so the presenter may report from any thread.
        runOnUiThread {
            filesNotAvailable.visibility = View.GONE
            recyclerViewManager.setColumns(resources.configuration.orientation)
            albumAdapter?.setFolders(albums)
            recyclerView?.adapter = albumAdapter
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    override fun showPlaceholder(){
        runOnUiThread { filesNotAvailable.visibility = View.VISIBLE }
    }
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig == null) return
        // When this callback runs, only the column count is updated for the new orientation; the
        // adapter and its folders stay as they are.
        recyclerViewManager.setColumns(newConfig.orientation)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // AlbumDetailsActivity.launch uses request code 101. That screen sets RESULT_OK only when
        // it passes on an OK from a screen it opened, and in that case this screen closes as well.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            finish()
        }
    }
    override fun setToolbarTitle(nameUser: String) {
        setupToolbar(toolbar, nameUser)
    }
}

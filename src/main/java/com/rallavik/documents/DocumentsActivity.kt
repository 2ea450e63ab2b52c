/*
 * Shows the document list in a RecyclerView that starts empty and is filled only when a
 * RefreshBadges event arrives on the main thread, each replacing the whole adapter. Each resume
 * starts a new DocumentCategoriesTask, and only the latest one is kept for release in onDestroy.
 * EventBus registration is done in onStart and undone in onDestroy. A StatusUpdate event restarts
 * the activity with its own intent. launchWithPassword installs the shared database built from the
 * password before starting the screen.
 */
package com.rallavik.documents

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.documents.adapter.DocumentAdapter
import com.rallavik.documents.database.AppDatabase
import com.rallavik.documents.events.RefreshBadges
import com.rallavik.documents.events.StatusUpdate
import com.rallavik.documents.util.AppUtils
import com.rallavik.documents.util.DividerItemDecoration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DocumentsActivity : AppCompatActivity() {
    private var adapter: DocumentAdapter? = null
    private lateinit var recyclerView: RecyclerView
    /**
     * Overwritten on every resume, so only the most recent task is released when the activity is
     * destroyed.
     */
    private var lastImageTask: DocumentCategoriesTask? = null

    // Recreate the screen without a transition animation
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notificarStatus(update: StatusUpdate) {
        finish()
        startActivity(intent)
        // Passing 0 for both enter and exit suppresses the animation of the finish and restart
        // pair.
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme is in place when the layout is inflated.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_documents)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if(supportActionBar != null) {
            AppUtils.setupActionBar(supportActionBar!!,getString(R.string.documents))
        }
        recyclerView = findViewById(R.id.recycle_documents)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this))
    }

    override fun onDestroy() {
        lastImageTask?.release()
        super.onDestroy()
        // Unregistering only here, while registering in onStart, is why onStart checks
        // isRegistered first: after a stop and restart the activity is still registered.
        EventBus.getDefault().unregister(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // Home also falls through to the superclass, so its result is returned in both cases.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        lastImageTask = DocumentCategoriesTask(this)
        lastImageTask?.execute("")
    }

    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateBadge(badge: RefreshBadges) {
        // A new adapter is built from the event's list each time rather than updating the existing
        // one.
        adapter = DocumentAdapter(badge.list)
        recyclerView.adapter = adapter
        adapter?.notifyDataSetChanged()
    }


    companion object {
        fun launchWithPassword(context: Context, password:String) {
            // The database is set before the intent is sent, so it is built from this password
            // before the new activity runs.
            AppDatabase.setInstance(AppDatabase(context,password))
            val wallpaperPicker = Intent(context, DocumentsActivity::class.java)
            context.startActivity(wallpaperPicker)
        }
    }
}

package com.rallavik.messenger.settings.presentation.views.activities

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.rallavik.messenger.R
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.settings.BackupPresenter
import com.rallavik.messenger.settings.BackupPresenterHolder
import com.rallavik.messenger.settings.presenter.BackupPresenter as BackupSettingsPresenter

class BackUpSettingsActivity : BaseActivity(), BackupPresenterHolder {

    /**
     * Assigned only through onResult; onResume and onStop read it, so it must be set by the
     * end of onCreate or they throw.
     */
    private lateinit var mPresenter: BackupPresenter

    private fun refreshSession() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // The instance is not kept here; mPresenter gets a value only when onResult is called
        // with it.
        BackupSettingsPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)
        refreshSession()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        mPresenter.start()
    }

    override fun onStop() {
        super.onStop()
        mPresenter.stop()
    }

    override fun onResult(presenter: BackupPresenter) {
        this.mPresenter = presenter
    }
}

/*
 * Shows a full-storage notice whose OK button just closes the screen; when the activity is
 * destroyed it stores true through GeneralPreferences.setStorage.
 */
package com.rallavik.messenger.presentation.activities

import android.os.Bundle
import android.widget.Button

import com.rallavik.messenger.R
import com.rallavik.messenger.preferences.GeneralPreferences

class FullStorageActivity : BaseActivity() {
    companion object{

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storage_full)
        findViewById<Button>(R.id.buttonOk).setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs however the screen is left, by the button or by back, so the flag is written each
        // time onDestroy runs.
        GeneralPreferences.instance.setStorage(true)

    }

}

/*
 * Forwards straight to HomeActivity and finishes itself, so it does not stay on the back stack.
 */
package com.rallavik.messenger.presentation.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HomeActivity.start(this)
        finish()
    }
}

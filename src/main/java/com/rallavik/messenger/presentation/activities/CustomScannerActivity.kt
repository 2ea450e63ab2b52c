/*
 * Shows a barcode scanner inside the app's own layout and toolbar, with the zxing CaptureManager
 * doing the scanning. onCreate configures the barcode view and then starts decoding. Each
 * lifecycle callback forwards to the manager, so camera work is paused, resumed, saved and
 * released along with the activity. The back key, toolbar up and onBackPressed all just finish the
 * activity.
 */
package com.rallavik.messenger.presentation.activities

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.rallavik.messenger.R

class CustomScannerActivity : BaseActivity() {
    /**
     * Created in onCreate. The lifecycle methods below call it and assume it exists.
     */
    private lateinit var captureManager: CaptureManager
    private lateinit var barcodeScannerView: DecoratedBarcodeView

    override fun onBackPressed() {
        Log.d("CustomScannerActivity", "onBackPressed")
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.capture_small)

        val myAwesomeToolbar = findViewById<View>(R.id.my_awesome_toolbar) as Toolbar
        myAwesomeToolbar.setTitle(R.string.CustomScannerReadQrCode)
        setSupportActionBar(myAwesomeToolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner)
        // Clears the view's default prompt text.
        barcodeScannerView.setStatusText("")
        val bv = barcodeScannerView.barcodeView
        val settings = bv.cameraSettings
        // Camera settings are changed here, before CaptureManager is created and starts decoding
        // below.
        settings.setContinuousFocusEnabled(true)

        captureManager = CaptureManager(this, barcodeScannerView)
        // Reads scan options from the launching intent and restores state that onSaveInstanceState
        // saved earlier.
        captureManager.initializeFromIntent(intent, savedInstanceState)
        captureManager.decode()
    }

    override fun onDestroy() {
        super.onDestroy()
        captureManager.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the first key-down of a back press is handled. Repeats from holding the key fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        captureManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        captureManager.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        captureManager.onSaveInstanceState(outState)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

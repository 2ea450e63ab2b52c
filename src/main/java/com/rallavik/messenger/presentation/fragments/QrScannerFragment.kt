package com.rallavik.messenger.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.zxing.integration.android.IntentIntegrator
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.rallavik.messenger.R
import com.rallavik.messenger.presentation.activities.CustomScannerActivity

class QrScannerFragment : Fragment() {

    companion object {}

    private var scanStarted = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_qr_scanner, container, false)
        // remove options menu
        setHasOptionsMenu(false)
        // disable default label
        rootView.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner).setStatusText("")

        // This runs from onCreateView, so the scan is started only on the first view creation.
        if (savedInstanceState == null && !scanStarted) {
            scanStarted = true
            val barcodeIntegrator = IntentIntegrator(activity)
            barcodeIntegrator.setOrientationLocked(false)
            barcodeIntegrator.setCaptureActivity(CustomScannerActivity::class.java)
            barcodeIntegrator.initiateScan()
        }

        return rootView
    }
}

/*
 * Takes a QR token from the deep-link URI's token parameter or from a barcode scan and passes it
 * to QrContactPresenter. The presenter answers through the DialogView methods, and five of the six
 * finish this activity.
 */
package com.rallavik.messenger.contacts.scanner.view.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.Toast
import com.google.zxing.integration.android.IntentIntegrator
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.contacts.photo.dialog.DialogView
import com.rallavik.messenger.contacts.qrcode.QrContactPresenter
import com.rallavik.messenger.presentation.activities.AddContactActivity
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.presentation.activities.CustomScannerActivity
import com.rallavik.messenger.presentation.activities.HomeActivity

class ReadCodeQRActivity : BaseActivity(), DialogView {

    /**
     * A new presenter is made with each activity instance; after recreation, the scan result
     * arrives through onActivityResult.
     */
    private var scanPresenter = QrContactPresenter();

    /**
     * A cancelled scan only shows a toast and leaves the activity open.
     */
    override fun showDialog() {
       Log.d("ReaderMain","Cancelled scan")
        Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show()
    }

    override fun showDialogProgress(){
        Toast.makeText(this, ApplicationSingleton.getInstance().getString(R.string.ReadCodeQRNoValidDialog), Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun hideDialogProgress() {
        Toast.makeText(this, R.string.ReadCodeQRAlreadyContact, Toast.LENGTH_LONG).show()
        finish()
    }

    override fun showDialogMessage(jid: String, userId: Int) {
        AddContactActivity.start(this, jid, userId)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to the presenter before super, whatever the request code.
        scanPresenter.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Attaching first means the presenter has this activity as its view before finishIfPending
        // or handleToken runs.
        if(scanPresenter.view == null){
            scanPresenter.attachView(this)
            scanPresenter.finishIfPending()
        }
        var intent: Intent = getIntent();
        var uri: Uri? = intent?.getData();

        // A URI without this parameter, or an intent with no data, gives null, so the scan path is
        // taken.
        var token: String? = uri?.getQueryParameter("token")


        if(token  != null) {
            scanPresenter.handleToken(token)
        } else if (savedInstanceState == null) {
            // A recreated activity gets the running scan's result; it does not start another.
            val integrator = IntentIntegrator(this);
            integrator.setOrientationLocked(false)
            integrator.setCaptureActivity(CustomScannerActivity::class.java);
            integrator.initiateScan();
        }

    }

    override fun dismissDialog() {
        Toast.makeText(this, "failed", Toast.LENGTH_SHORT).show()
        // This is the only callback that opens another screen besides finishing.
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    override fun showDialogButtons(){
        val toast: Toast = Toast.makeText(this, R.string.ReadCodeInternetConnectionRequired, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
        finish()
    }

    override fun onDestroy(){
        super.onDestroy()
        scanPresenter.detachView()
    }


    companion object {
        /**
         * The intent carries no URI, so the new activity goes straight to scanning.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, ReadCodeQRActivity::class.java));
        }
    }
}

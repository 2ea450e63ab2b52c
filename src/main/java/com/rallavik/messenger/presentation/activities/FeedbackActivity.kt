/*
 * Shows a feedback form that lists the device's manufacturer, model, release, board and SDK level,
 * and sends the typed text plus a long diagnostic report through a presenter. onCreate binds the
 * views and builds a FeedbackLogPresenter with this activity, but mPresenter is only assigned in
 * onResult, which stores it and calls start. Tapping send first needs a network, then an anonymous
 * Firebase sign-in, and only after that hands the text and the refreshSession report to
 * onFileChosen. Here the callbacks openDocuments, openGallery and closePicker act as a progress
 * toast, a success-and-close step, and filling in the device fields.
 */
package com.rallavik.messenger.presentation.activities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.rallavik.messenger.R
import com.rallavik.messenger.attachment.picker.FilePickerContract
import com.rallavik.messenger.attachment.picker.FileSelectionView
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.presentation.presenters.FeedbackLogPresenter
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible

class FeedbackActivity : BaseActivity(), FilePickerContract {
    /**
     * Set only by onResult, which must have run before a sign-in succeeds, or reading this
     * lateinit field throws UninitializedPropertyAccessException.
     */
    private lateinit var mPresenter: FileSelectionView
    private lateinit var descriptionFeedback: EditText
    private lateinit var descriptionManufacturer: TextView
    private lateinit var descriptionModel: TextView
    private lateinit var descriptionReleaseVersion: TextView
    private lateinit var descriptionBoard: TextView
    private lateinit var descriptionSDK: TextView
    private lateinit var sendFeedback: Button
    private lateinit var progressBar: ProgressBar

    companion object {
        /**
         * Opens the screen with an explicit intent and passes no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, FeedbackActivity::class.java))
        }
    }

    /**
     * Two checks gate the send: a local connectivity test, then an anonymous sign-in. If either
     * fails, a short toast appears and the form stays as it is.
     */
    private val sendClickListener = View.OnClickListener {
        if (ChatUtils.FileUtils.isInternetAvailable()) {
            val mAuth = FirebaseAuth.getInstance()
            // Passing the activity scopes the listener to its lifecycle, so the callback is
            // dropped if the activity stops before sign-in completes.
            mAuth.signInAnonymously().addOnCompleteListener(this@FeedbackActivity, OnCompleteListener<AuthResult> { task ->
                if (task.isSuccessful) {
                    progressBar.makeVisible()
                    // The button stays disabled until openGallery turns it back on, which blocks
                    // duplicate sends while the presenter works.
                    sendFeedback.isEnabled = false
                    mPresenter.onFileChosen(descriptionFeedback.text.toString(), refreshSession())
                } else {
                    Toast.makeText(
                            this@FeedbackActivity,
                            task.exception?.localizedMessage ?: getString(R.string.ShareCodeQrInternetConnectionRequired),
                            Toast.LENGTH_SHORT).show()
                }

            })

        } else {
            Toast.makeText(
                    this@FeedbackActivity,
                    getString(R.string.ShareCodeQrInternetConnectionRequired),
                    Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        descriptionFeedback = findViewById(R.id.description_feedback)
        descriptionManufacturer = findViewById(R.id.description_manufacturer)
        descriptionModel = findViewById(R.id.description_model)
        descriptionReleaseVersion = findViewById(R.id.description_release_version)
        descriptionBoard = findViewById(R.id.description_board)
        descriptionSDK = findViewById(R.id.description_sdk)
        sendFeedback = findViewById(R.id.sendfeedback)
        progressBar = findViewById(R.id.progressBar)

        sendFeedback.setOnClickListener(sendClickListener)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            title = getString(R.string.feedback)
        }
        // The new instance is not kept here; the activity only holds a presenter once onResult
        // hands one back.
        FeedbackLogPresenter(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // After going back, the code still falls through to the superclass call, whose result
            // is returned.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    // Collects app, account, device and system property details sent along with the feedback.
    private fun refreshSession(): String {

        var descriptionBuilder = ""
        // If the package lookup fails, the app name and version lines are left out and the rest of
        // the report is still built.
        try {
            val pInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
            descriptionBuilder += ("\n APP Package Name: " + packageName
                    + "\n APP Version Name: " + pInfo.versionName
                    + "\n APP Version Code: " + pInfo.versionCode + "\n")
        } catch (e: PackageManager.NameNotFoundException) {
        }

        // With no account, the user token line reads the literal text null, since string
        // concatenation prints null.
        descriptionBuilder += ("\n Firebase token: " + GeneralPreferences.instance.getFirebaseToken()
                + "\n Mobile UUID token: " + GeneralPreferences.instance.getMobileUuid()
                + "\n User token: " + SessionManager.SessionHolder.getInstance().account?.userToken
                + "\n OS Version: " + System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL + ")"
                + "\n OS API Level: " + Build.VERSION.SDK_INT
                + "\n OS Version Code: " + Build.VERSION.RELEASE
                + "\n Device: " + Build.DEVICE
                + "\n Model (and Product): " + Build.MODEL + " (" + android.os.Build.PRODUCT + ")"
                + "\n Manufacturer: " + Build.MANUFACTURER
                + "\n Other TAGS: " + Build.TAGS
                + "\n screenWidth: " + window.windowManager.defaultDisplay.width
                + "\n screenHeight: " + window.windowManager.defaultDisplay.height
                + "\n SD Card state: " + Environment.getExternalStorageState())


        val localProperties = System.getProperties()

        // Each JVM system property is appended as one " > name = value" line, and both key and
        // value are cast to String.
        for (propertyName in localProperties.keys()) {
            descriptionBuilder += "\n > ${propertyName as String} = ${localProperties[propertyName] as String}"
        }
        return descriptionBuilder
    }

    override fun openGallery() {
        // Acts as the success signal: it hides the progress bar, turns the button back on, then
        // closes the screen.
        Toast.makeText(this, R.string.DescriptionSent, Toast.LENGTH_SHORT).show()
        progressBar.makeGone()
        sendFeedback.isEnabled = true
        finish()
    }

    override fun openDocuments() {
        Toast.makeText(this, R.string.SendingFeedback, Toast.LENGTH_SHORT).show()
    }

    override fun closePicker() {
        // Fills the visible device fields from android.os.Build; the longer report from
        // refreshSession is built separately at send time.
        descriptionManufacturer.text = Build.MANUFACTURER
        descriptionModel.text = Build.MODEL
        descriptionReleaseVersion.text = Build.VERSION.RELEASE
        descriptionBoard.text = Build.BOARD
        descriptionSDK.text = Build.VERSION.SDK_INT.toString()
    }

    override fun onResult(presenter: FileSelectionView) {
        this.mPresenter = presenter
        // The field is assigned before start runs, so any callback that start triggers already
        // finds mPresenter set.
        this.mPresenter.start()

    }
}

/*
 * Edits a driver license record: folio, name and address text, two dates picked in a dialog and
 * shown as formatted text, a type from a spinner, and front and rear photos taken with a camera
 * app. Each resume registers the activity with DocumentActionHandler and passes it the origin.
 * onFirstEvent fills the form from the stored record, onGeneralEvent validates and hands a new
 * DriverLicenseDocument to applyAction, and the other four callbacks report a save, an update or a
 * duplicate. The readyToSave flag lets one save request through until a duplicate reply re-enables
 * it.
 */
package com.rallavik.documents

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.rallavik.documents.database.AppDatabase
import com.rallavik.documents.model.DriverLicenseDocument
import com.rallavik.documents.presenter.DocumentActionHandler
import com.rallavik.documents.util.AppUtils
import com.rallavik.documents.util.InputValidator
import com.rallavik.documents.view.DocumentCallback
import java.io.File
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Edit screen of a driver license (table DriverLicense), written like its sibling editors: origin 0
 * adds a document, origin 1 edits the one whose uuid the intent carries.
 */
class DriverLicenseActivity : DocumentsBaseActivity(), DocumentCallback {

    /**
     * cameraPermissionRequest is matched in onRequestPermissionsResult and imageCaptureRequest in
     * onActivityResult, so the two values must stay distinct.
     */
    private val cameraPermissionRequest = 0x10
    private val imageCaptureRequest = 0x01

    /**
     * The file the camera app writes into; openCamera sets it, and onActivityResult reads it and
     * then deletes it.
     */
    private var photoFile: File? = null

    private lateinit var frontImage: ImageView
    private lateinit var rearImage: ImageView
    /**
     * Which side the next photo belongs to: each image's click listener sets its own flag and
     * clears the other, so a capture fills at most one image; a flag is cleared once its image is
     * filled or when the photo file cannot be created.
     */
    private var frontPending = false
    private var rearPending = false
    /**
     * The current pictures of both sides, from a capture or from the stored record; onGeneralEvent
     * requires both and stores them as bytes, and handleBack compares them with the stored ones.
     */
    private var frontBitmap: Bitmap? = null
    private var rearBitmap: Bitmap? = null

    private lateinit var expeditionDateView: TextView
    private lateinit var expiryDateView: TextView
    private lateinit var folioInput: EditText
    private lateinit var nameInput: EditText
    private lateinit var addressInput: EditText
    private lateinit var typeSpinner: Spinner

    /**
     * True while any of the five text fields is non-empty; the text watcher sets it and fillFields
     * resets it after loading.
     */
    private var hasInput = false
    /**
     * Cleared when a document goes to applyAction and set again by onSecondaryEvent and
     * onIdleEvent, so repeated taps send at most one save until one of those replies arrives.
     */
    private var readyToSave = true
    /**
     * Bundle.getInt gives 0 for a missing key, so origin is null only when the intent has no
     * extras at all; then onResume sends no command and onGeneralEvent never calls applyAction.
     */
    private var origin: Int? = 0
    private var license: DriverLicenseDocument? = null

    /**
     * Both start at the current time and are replaced by pickDate or by the stored text;
     * onGeneralEvent compares them, while the saved record keeps the shown text.
     */
    var expeditionDate = Date()
    var expiryDate = Date()

    /**
     * Created on the first onResume, then reused across every later resume and pause.
     */
    private val presenter: DocumentActionHandler by lazy { DocumentActionHandler() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_license)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.let { AppUtils.setupActionBar(it, resources.getString(R.string.driver_licenses)) }
        AppUtils.setupStatusBar(this)

        expeditionDateView = findViewById(R.id.txtFexpedicion)
        // The type argument selects the date pickDate updates: 0 for expeditionDate, 1 for
        // expiryDate.
        expeditionDateView.setOnClickListener { pickDate(expeditionDateView, 0) }
        expiryDateView = findViewById(R.id.txtFcaducidad)
        expiryDateView.setOnClickListener { pickDate(expiryDateView, 1) }

        frontImage = findViewById(R.id.img_pasaporte_front)
        frontImage.setOnClickListener { frontPending = true; rearPending = false; checkCameraPermission() }
        rearImage = findViewById(R.id.img_pasaporte_rear)
        rearImage.setOnClickListener { rearPending = true; frontPending = false; checkCameraPermission() }

        folioInput = findViewById(R.id.input_numfolio)
        nameInput = findViewById(R.id.input_fullname)
        addressInput = findViewById(R.id.input_address)
        typeSpinner = findViewById(R.id.spinner_license)
        // fillFields looks the stored type up in this same string array to select the spinner
        // entry.
        val types = ArrayAdapter.createFromResource(this, R.array.tipo_driverLicense, android.R.layout.simple_spinner_item)
        types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        typeSpinner.adapter = types

        origin = intent?.extras?.getInt("origenDriverLicense")

        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                // Recomputed over all five fields on every change, so clearing one field leaves
                // hasInput true while another still has text.
                hasInput = listOf(folioInput, nameInput, addressInput, expeditionDateView, expiryDateView).any { it.text.isNotEmpty() }
            }
        }
        listOf(folioInput, nameInput, addressInput, expeditionDateView, expiryDateView).forEach {
            it.addTextChangedListener(textWatcher)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.meeting, menu)
        return true
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the camera app or the permission dialog,
        // so the presenter gets the origin command each time; the clear in onPause undoes
        // setValue.
        presenter.setValue(this)
        origin?.let { presenter.onCommand(it) }
    }

    override fun onPause() {
        super.onPause()
        presenter.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> handleBack()
            // The accept item reaches the presenter only while readyToSave is set; the super call
            // below runs for every item.
            R.id.aceptar -> if (readyToSave) presenter.refresh()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed capture leaves the images, bitmaps and pending flags as they were.
        if (requestCode == imageCaptureRequest && resultCode == Activity.RESULT_OK) {
            photoFile?.let { photo ->
                AppUtils.compressPhoto(this, photo)?.let { compressed ->
                    val bitmap = BitmapFactory.decodeFile(compressed.absolutePath)
                    if (frontPending) {
                        AppUtils.loadPhoto(compressed, frontImage, this)
                        frontBitmap = bitmap
                        frontPending = false
                    }
                    if (rearPending) {
                        AppUtils.loadPhoto(compressed, rearImage, this)
                        rearBitmap = bitmap
                        rearPending = false
                    }
                    AppUtils.secureDelete(photo)
                    AppUtils.secureDelete(compressed)
                }
            }
        }
    }

    /** Leaves at once when nothing was typed or photographed, else asks first. */
    private fun handleBack() {
        val stored = license
        // Typed text always goes through onBackPressed; with no stored record, a photo alone
        // counts as well.
        when {
            hasInput -> onBackPressed()
            stored == null -> if (frontBitmap == null && rearBitmap == null) finish() else onBackPressed()
            else -> {
                // For a stored record, both stored images must decode and match the current
                // bitmaps pixel for pixel; for example, a retaken front photo makes sameAs false,
                // and sameAs(null) is false too, so any photo change or missing image goes through
                // onBackPressed.
                val front = stored.imgFrontal?.let { AppUtils.bytesToBitmap(it) }
                val rear = stored.imgTrasera?.let { AppUtils.bytesToBitmap(it) }
                if (front != null && rear != null && front.sameAs(frontBitmap) && rear.sameAs(rearBitmap)) finish()
                else onBackPressed()
            }
        }
    }

    private fun checkCameraPermission() {
        // Asks for CAMERA only when it is not yet granted; a grant then opens the camera from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), cameraPermissionRequest)
        } else {
            openCamera()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because only CAMERA is requested; an empty array means
        // the request was cancelled, and nothing happens.
        if (requestCode == cameraPermissionRequest && grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) openCamera()
    }

    fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Without an app that handles image capture, the method does nothing.
        if (intent.resolveActivity(packageManager) != null) {
            // Cleared first, so a failed createPhotoFile leaves it null and the launch below is
            // skipped.
            photoFile = null
            try {
                photoFile = AppUtils.createPhotoFile(this)
            } catch (ex: IOException) {
                frontPending = false
                rearPending = false
                showMessage(ex.localizedMessage ?: ex.toString())
            }
            photoFile?.let { photo ->
                val photoURI = FileProvider.getUriForFile(this, "com.rallavik.messenger.fileprovider", photo)
                // Every activity that can handle the capture intent gets read and write access,
                // since the user may pick any of them.
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).forEach {
                    grantUriPermission(it.activityInfo.packageName, photoURI,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 960)
                startActivityForResult(intent, imageCaptureRequest)
            }
        }
    }

    private fun pickDate(view: TextView, type: Int) {
        AppUtils.showDateTimePicker(this, false, object : InputValidator.DateCallback {
            override fun onDateSelected(date: Date) {
                // Pattern of short weekday, short month, two-digit day and four-digit year;
                // parseShownDate reads the text back with the same pattern, and
                // WordUtils.capitalize upper-cases the first letter of each word.
                val sdf = SimpleDateFormat("EE, MMM dd, yyyy")
                if (type == 0) expeditionDate = date else expiryDate = date
                view.text = org.apache.commons.lang3.text.WordUtils.capitalize(sdf.format(date))
            }
        })
    }

    /**
     * Null for null text or for text that does not match the pattern; fillFields then keeps the
     * date it had.
     */
    private fun parseShownDate(text: String?): Date? =
            try { text?.let { SimpleDateFormat("EE, MMM dd, yyyy").parse(it) } } catch (e: ParseException) { null }

    private fun showError(input: TextView, message: Int) {
        input.requestFocus()
        input.error = resources.getString(message)
    }

    fun showMessage(msg: String) {
        val t = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        t.setGravity(Gravity.CENTER, 0, 0)
        t.show()
    }

    override fun onFirstEvent() {
        // The record whose uuid the intent carries; when none matches, license stays null and the
        // screen behaves as for a new document.
        license = AppDatabase.driverLicenseDao.findById(intent?.extras?.getString("driverLicenseID"))
        license?.let { fillFields(it) }
    }

    private fun fillFields(d: DriverLicenseDocument) {
        folioInput.setText(d.numFolio)
        nameInput.setText(d.fullName)
        addressInput.setText(d.address)
        expeditionDateView.text = d.expeditionDate
        expiryDateView.text = d.expirationDate
        // Parsing the stored text means the date checks in onGeneralEvent compare the stored dates
        // rather than the current time.
        expeditionDate = parseShownDate(d.expeditionDate) ?: expeditionDate
        expiryDate = parseShownDate(d.expirationDate) ?: expiryDate
        val types = resources.getStringArray(R.array.tipo_driverLicense)
        // indexOf gives -1 for a type missing from the array, which maxOf turns into the first
        // entry.
        typeSpinner.setSelection(maxOf(0, types.indexOf(d.typeLicense)))
        frontBitmap = d.imgFrontal?.let { AppUtils.bytesToBitmap(it) }
        rearBitmap = d.imgTrasera?.let { AppUtils.bytesToBitmap(it) }
        frontImage.setImageBitmap(frontBitmap)
        rearImage.setImageBitmap(rearBitmap)
        // The setText calls above fire the text watcher and set hasInput; it is reset so loaded
        // values alone do not count as input.
        hasInput = false
    }

    // validates the fields in order and reports only the first failure
    override fun onGeneralEvent() {
        // Clears the errors from the previous attempt, so only the newest first failure is marked.
        listOf(folioInput, nameInput, addressInput, expeditionDateView, expiryDateView).forEach { it.error = null }
        val front = frontBitmap
        val rear = rearBitmap
        val folio = folioInput.text.toString().trim()
        val name = nameInput.text.toString().trim()
        when {
            // Order matters: with both folio and name empty, only the folio shows an error, and
            // the photos are checked last.
            InputValidator.isEmpty(folio) -> showError(folioInput, R.string.require_field)
            InputValidator.isZero(folio) -> showError(folioInput, R.string.cero)
            !InputValidator.isValidName(folio) -> showError(folioInput, R.string.error_expresion)
            InputValidator.isEmpty(name) -> showError(nameInput, R.string.require_field)
            !InputValidator.isValidName(name) -> showError(nameInput, R.string.error_expresion)
            InputValidator.isEmpty(addressInput.text.toString().trim()) -> showError(addressInput, R.string.require_field)
            InputValidator.isEmpty(expeditionDateView.text.toString()) -> showError(expeditionDateView, R.string.require_field)
            InputValidator.isEmpty(expiryDateView.text.toString()) -> showError(expiryDateView, R.string.require_field)
            // An expedition date after now is rejected, and the expiry must be strictly later, so
            // equal dates fail too.
            expeditionDate.after(Date()) -> showMessage(resources.getString(R.string.data_error_expired))
            !expiryDate.after(expeditionDate) -> showMessage(resources.getString(R.string.data_error_expired_time))
            front == null || rear == null -> showMessage(resources.getString(R.string.image_neccesary))
            else -> {
                // Cleared before the document goes out, so further taps on accept do nothing until
                // a duplicate reply sets it again.
                readyToSave = false
                val now = AppUtils.now()
                // On edit the stored createdAt is kept, and a new record takes now; the last
                // argument, the update time, is always now; text fields are trimmed, and the dates
                // are the shown text.
                val document = DriverLicenseDocument("", folio, name, addressInput.text.toString().trim(),
                        expeditionDateView.text.toString().trim(), expiryDateView.text.toString().trim(),
                        typeSpinner.selectedItem?.toString(), AppUtils.bitmapToBytes(front), AppUtils.bitmapToBytes(rear),
                        license?.createdAt ?: now, now)
                origin?.let { presenter.applyAction(document, license?.uuid.toString(), it) }
            }
        }
    }

    /**
     * Both success replies show their message and close the screen, so readyToSave is never set
     * back here.
     */
    override fun onPrimaryUpdate() {
        showMessage(resources.getString(R.string.document_saved))
        finish()
    }

    override fun onFinalEvent() {
        showMessage(resources.getString(R.string.document_update))
        finish()
    }

    /**
     * Both failure replies show the same duplicate message and re-enable the accept item.
     */
    override fun onSecondaryEvent() {
        readyToSave = true
        showMessage(resources.getString(R.string.error_duplicate))
    }

    override fun onIdleEvent() {
        readyToSave = true
        showMessage(resources.getString(R.string.error_duplicate))
    }

    companion object {
        /**
         * Puts the two extras this activity reads: the origin in onCreate and the uuid in
         * onFirstEvent.
         */
        fun open(context: Context, origin: Int, documentUuid: String) {
            val intent = Intent(context, DriverLicenseActivity::class.java)
            intent.putExtra("origenDriverLicense", origin)
            intent.putExtra("driverLicenseID", documentUuid)
            context.startActivity(intent)
        }
    }
}

/*
 * Shows a form for entering or editing a visa record, with text fields, three date pickers, a
 * gender spinner and front and rear photos taken with the camera. The form's state lives in the
 * views plus the Date and Bitmap fields, and the origin extra decides whether a stored visa is
 * loaded into them first. The accept menu item calls submitVisa, which asks the presenter to act.
 * onGeneralEvent validates the form and calls saveVisa, which hands a new VisaDocument to the
 * presenter, which is attached in onResume and cleared in onPause. Photo capture goes through
 * checkCameraPermission, startCapture and onActivityResult, with a pending flag naming the side to
 * fill.
 */
package com.rallavik.documents

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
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
import com.rallavik.documents.model.VisaDocument
import com.rallavik.documents.presenter.DocumentActionHandler
import com.rallavik.documents.util.AppUtils
import com.rallavik.documents.util.InputValidator
import com.rallavik.documents.util.InputValidator.DateCallback
import com.rallavik.documents.view.DocumentCallback
import java.io.File
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Passed to the presenter as its DocumentCallback in onResume; the overridden callbacks validate
 * and save, reload the stored visa, or end the screen with a toast.
 */
class VisaActivity : DocumentsBaseActivity(), DocumentCallback {

    /**
     * Created on first use, which is the setValue call in onResume.
     */
    private val presenter by lazy { DocumentActionHandler() }
    private lateinit var visaNumberInput: EditText
    private lateinit var fullNameInput: EditText
    private lateinit var nationalityInput: EditText
    private lateinit var birthdateText: TextView
    private lateinit var expeditionText: TextView
    private lateinit var expirationText: TextView
    private lateinit var genderSpinner: Spinner
    private lateinit var frontImage: ImageView
    private lateinit var rearImage: ImageView
    /**
     * File the camera writes into; replaced on every startCapture and read back in
     * onActivityResult.
     */
    private var photoFile: File? = null
    private var frontBitmap: Bitmap? = null
    private var rearBitmap: Bitmap? = null
    /**
     * After any image tap at most one of the two flags is true, since each image listener sets its
     * own flag and clears the other.
     */
    private var frontPending = false
    private var rearPending = false
    private val cameraPermissionRequestCode = 16
    private val captureRequestCode = 1
    /**
     * These start as the current time and are overwritten by the date picker or by fillFields; the
     * visible date texts, not these values, decide whether a date counts as entered.
     */
    private var expeditionDate = Date()
    var expirationDate = Date()
    var birthDate = Date()
    private var currentVisa: VisaDocument? = null
    /**
     * Set false by saveVisa and set true again only by onSecondaryEvent and onIdleEvent, so the
     * accept item cannot send a second save while one is outstanding.
     */
    private var canSubmit = true
    private lateinit var textWatcher: TextWatcher
    /**
     * Read by handleBack to choose between onBackPressed and finishing directly.
     */
    private var hasInput = false
    /**
     * Bundle.getInt gives 0 when the key is missing; the field becomes null when the intent has no
     * extras, and then onResume skips onCommand, saveVisa sends nothing and handleBack takes the
     * non-zero branch.
     */
    private var origin: Int? = 0

    /**
     * Runs the checks in order and stops at the first failure, so only one error shows per
     * attempt. The empty-text checks on the dates come before the date comparisons because the
     * Date fields hold the current time until a date is picked.
     */
    override fun onGeneralEvent() {
        val front = frontBitmap
        val rear = rearBitmap
        val validator = InputValidator

        if (validator.isEmpty(fullNameInput.text.toString())) {
            showRequiredError(fullNameInput)
        } else if (!validator.isLettersOnly(fullNameInput.text.toString())) {
            showExpressionError(fullNameInput)
        } else if (validator.isEmpty(visaNumberInput.text.toString())) {
            showRequiredError(visaNumberInput)
        } else if (validator.isZero(visaNumberInput.text.toString())) {
            showZeroError(visaNumberInput)
        } else if (validator.isEmpty(nationalityInput.text.toString())) {
            showRequiredError(nationalityInput)
        } else if (!validator.isLettersOnly(nationalityInput.text.toString())) {
            showExpressionError(nationalityInput)
        } else if (validator.isEmpty(birthdateText.text.toString())) {
            showRequiredError(birthdateText)
        } else if (validator.isEmpty(expeditionText.text.toString())) {
            showRequiredError(expeditionText)
        } else if (validator.isEmpty(expirationText.text.toString())) {
            showRequiredError(expirationText)
        } else if (birthDate.after(Date()) || DateUtils.isToday(birthDate.time) || birthDate.after(expeditionDate)) {
            showInvalidDataError()
        } else if (expirationDate.before(expeditionDate)) {
            showExpiredError()
        } else if (org.apache.commons.lang3.time.DateUtils.isSameDay(birthDate, expeditionDate)) {
            showInvalidDataError()
        } else if (org.apache.commons.lang3.time.DateUtils.isSameDay(expeditionDate, expirationDate)) {
            showExpiredTimeError()
        } else if (front == null) {
            showImageRequiredError()
        } else if (rear == null) {
            showImageRequiredError()
        } else {
            saveVisa(front, rear)
        }
    }

    /**
     * A pending flag is cleared here, after a successful capture, and when the other side is
     * tapped. The flag decides which side receives the compressed photo.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture leaves the pending flag set, so the next successful capture still
        // goes to the side last tapped.
        if (requestCode == captureRequestCode && resultCode == Activity.RESULT_OK) {
            photoFile?.let { currentPhoto ->
                AppUtils.compressPhoto(this, currentPhoto)?.let { compressed ->
                    if (frontPending) {
                        // loadPhoto shows the compressed file, and the bitmap kept for saving is
                        // decoded separately from the same path.
                        AppUtils.loadPhoto(compressed, frontImage, this)
                        frontBitmap = BitmapFactory.decodeFile(compressed.absolutePath)
                        frontPending = false
                        // Example: a capture at /files/IMG_1.jpeg gives /files/IMG_1.jpg as the
                        // second path. Both paths are deleted only after the bitmap has been
                        // decoded into memory.
                        val secondary = File(currentPhoto.canonicalPath.replace(".jpeg", ".jpg"))
                        AppUtils.secureDelete(currentPhoto)
                        AppUtils.secureDelete(secondary)
                    }
                    if (rearPending) {
                        AppUtils.loadPhoto(compressed, rearImage, this)
                        rearBitmap = BitmapFactory.decodeFile(compressed.absolutePath)
                        rearPending = false
                        val secondary = File(currentPhoto.canonicalPath.replace(".jpeg", ".jpg"))
                        AppUtils.secureDelete(currentPhoto)
                        AppUtils.secureDelete(secondary)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visa)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let { actionBar ->
            AppUtils.setupActionBar(actionBar, "Visa")
        }

        // Each date text opens the picker with the source code that matches showDatePicker's
        // mapping.
        birthdateText = findViewById(R.id.txtFnacimiento)
        birthdateText.setOnClickListener { showDatePicker(birthdateText, 2) }
        expeditionText = findViewById(R.id.txtFexpedicion)
        expeditionText.setOnClickListener { showDatePicker(expeditionText, 0) }
        expirationText = findViewById(R.id.txtFcaducidad)
        expirationText.setOnClickListener { showDatePicker(expirationText, 1) }

        frontImage = findViewById(R.id.img_pasaporte_front)
        // Tapping an image marks which side the next capture fills, then asks for the camera.
        frontImage.setOnClickListener {
            frontPending = true
            rearPending = false
            checkCameraPermission()
        }

        rearImage = findViewById(R.id.img_pasaporte_rear)
        rearImage.setOnClickListener {
            rearPending = true
            frontPending = false
            checkCameraPermission()
        }

        visaNumberInput = findViewById(R.id.input_numvisa)
        fullNameInput = findViewById(R.id.input_fullname)
        nationalityInput = findViewById(R.id.input_nationalidad)
        genderSpinner = findViewById(R.id.spinner_genero)

        val spinnerAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.tipo_genero,
            android.R.layout.simple_spinner_item
        )
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        genderSpinner.adapter = spinnerAdapter

        origin = intent?.extras?.getInt("origenVisa")
        origin?.let { mode ->
            // Origin 1 loads the stored visa into the form
            if (mode == 1) {
                // The id is looked up through the visa DAO; a missing extra turns into the string
                // "null" through toString.
                val visaId = intent?.extras?.getString("visaId")
                currentVisa = AppDatabase.visaDao.findById(visaId.toString())
                currentVisa?.let { fillFields(it) }
            }
        }

        // hasInput stays true while any watched field has content.
        textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Checks all six fields on each change rather than only the edited one, so
                // clearing one field while another still has text keeps hasInput true.
                setHasInput(listOf<TextView>(visaNumberInput, fullNameInput, nationalityInput, birthdateText,
                    expeditionText, expirationText).any { it.text.isNotEmpty() })
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }

        // Attached after fillFields, so loading a stored visa in onCreate does not mark the form
        // as changed. fillFields called from onFirstEvent runs with the watchers attached and does
        // set hasInput.
        addTextWatchers()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is read because only the camera permission is requested. On
        // denial nothing happens and the pending flag stays as it was set.
        if (requestCode == cameraPermissionRequestCode && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            startCapture()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.meeting, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> handleBack()
            // Ignored while canSubmit is false, that is, between saveVisa and a duplicate
            // callback.
            R.id.aceptar -> if (canSubmit) submitVisa()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Detaches this activity from the presenter while paused; onResume attaches it again.
        presenter.clear()
    }

    override fun onResume() {
        super.onResume()
        presenter.setValue(this)
        // Sent on every resume, not only the first one, and skipped when origin is null.
        origin?.let(presenter::onCommand)
    }

    override fun onPrimaryUpdate() {
        showToast(resources.getString(R.string.document_saved))
        finish()
    }

    override fun onSecondaryEvent() {
        // Re-enables the accept item that saveVisa disabled, so the user can correct the form
        // after the duplicate message.
        canSubmit = true
        showToast(resources.getString(R.string.error_duplicate))
    }

    override fun onFirstEvent() {
        // Repeats the load done in onCreate, here with the text watchers already attached.
        val visaId = intent?.extras?.getString("visaId")
        currentVisa = AppDatabase.visaDao.findById(visaId.toString())
        currentVisa?.let { fillFields(it) }
    }

    override fun onFinalEvent() {
        showToast(resources.getString(R.string.document_update))
        finish()
    }

    override fun onIdleEvent() {
        canSubmit = true
        showToast(resources.getString(R.string.error_duplicate))
    }

    private fun checkCameraPermission() {
        // Below API 23 the permission is granted at install time, so the request branch is only
        // entered on newer versions.
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf("android.permission.CAMERA"), cameraPermissionRequestCode)
            }
        } else {
            startCapture()
        }
    }

    private fun addTextWatchers() {
        visaNumberInput.addTextChangedListener(textWatcher)
        fullNameInput.addTextChangedListener(textWatcher)
        nationalityInput.addTextChangedListener(textWatcher)
        birthdateText.addTextChangedListener(textWatcher)
        expeditionText.addTextChangedListener(textWatcher)
        expirationText.addTextChangedListener(textWatcher)
    }

    private fun clearFieldErrors() {
        fullNameInput.error = null
        visaNumberInput.error = null
        birthdateText.error = null
        expeditionText.error = null
        expirationText.error = null
        nationalityInput.error = null

        fullNameInput.clearFocus()
        visaNumberInput.clearFocus()
        birthdateText.clearFocus()
        expeditionText.clearFocus()
        expirationText.clearFocus()
        nationalityInput.clearFocus()
    }

    private fun showToast(message: String) {
        val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    fun setHasInput(hasChanges: Boolean) {
        hasInput = hasChanges
    }

    fun startCapture() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (cameraIntent.resolveActivity(packageManager) != null) {
            // Cleared first so that a failed file creation does not reuse the previous capture's
            // file; after an IOException only the toast shows and no camera starts.
            photoFile = null
            try {
                photoFile = AppUtils.createPhotoFile(this)
            } catch (ex: IOException) {
                showToast(ex.localizedMessage ?: ex.toString())
            }

            photoFile?.let { file ->
                cameraIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                val photoUri = FileProvider.getUriForFile(this, "com.rallavik.messenger.fileprovider", file)
                // Each activity that can handle the capture intent gets read and write access to
                // the content URI, since the system picks the camera app and that app must write
                // to the file.
                val resolvedActivities = packageManager.queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY)
                val activityPackages = resolvedActivities.map { it.activityInfo.packageName }

                for (packageName in activityPackages) {
                    grantUriPermission(
                        packageName,
                        photoUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file))
                }
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                cameraIntent.putExtra("android.intent.extra.sizeLimit", 960)
                // The result comes back in onActivityResult under captureRequestCode.
                startActivityForResult(cameraIntent, captureRequestCode)
            }
        }
    }

    private fun findGenderPosition(gender: String): Int {
        // Matches by the item's text, so the stored gender must equal a spinner label exactly.
        for (i in 0 until genderSpinner.count) {
            if (genderSpinner.getItemAtPosition(i).toString() == gender) {
                return i
            }
        }
        // An unknown or "null" gender selects the first item.
        return 0
    }

    // source: 0 expedition date, 1 expiration date, anything else birth date
    private fun showDatePicker(targetView: TextView, source: Int) {
        AppUtils.showDateTimePicker(this, false, object : DateCallback {
            override fun onDateSelected(date: Date) {
                // Example: March 10, 2020, a Tuesday, is formatted as "Tue, Mar 10, 2020" in an
                // English locale. capitalize uppercases the first letter of each word, which
                // matters where day or month names are lowercase. fillFields parses this same
                // pattern back.
                val formatter = SimpleDateFormat("EE, MMM dd, yyyy")
                when (source) {
                    0 -> {
                        expeditionDate = date
                        targetView.text = org.apache.commons.lang3.text.WordUtils.capitalize(formatter.format(date))
                    }
                    1 -> {
                        expirationDate = date
                        targetView.text = org.apache.commons.lang3.text.WordUtils.capitalize(formatter.format(date))
                    }
                    else -> {
                        birthDate = date
                        targetView.text = org.apache.commons.lang3.text.WordUtils.capitalize(formatter.format(date))
                    }
                }
            }
        })
    }

    fun submitVisa() {
        // Removes the error marks from the previous attempt before the presenter is asked to act.
        clearFieldErrors()
        presenter.refresh()
    }

    private fun handleBack() {
        if (hasInput) {
            onBackPressed()
        } else {
            when (origin) {
                0 -> {
                    // New entry: with no text and no photo the screen closes directly.
                    if (frontBitmap != null || rearBitmap != null) {
                        onBackPressed()
                    } else {
                        finish()
                    }
                }
                else -> {
                    // Editing: the stored images are decoded again to compare them with the ones
                    // shown now.
                    val currentFront = currentVisa?.imgFrontal?.let { AppUtils.bytesToBitmap(it) }
                    val currentRear = currentVisa?.imgTrasera?.let { AppUtils.bytesToBitmap(it) }

                    if (currentFront != null && currentRear != null) {
                        // sameAs returns false when the other bitmap is null, so a missing current
                        // image counts as a change.
                        if (currentFront.sameAs(frontBitmap) && currentRear.sameAs(rearBitmap)) {
                            finish()
                        } else {
                            onBackPressed()
                        }
                    } else {
                        onBackPressed()
                    }
                }
            }
        }
    }

    fun showInvalidDataError() {
        AppUtils.hideKeyboard(this, visaNumberInput)
        // All three date texts are emptied together, so every date must be picked again. The Date
        // fields keep their values, but the empty-text checks in onGeneralEvent stop the next
        // attempt first.
        expeditionText.text = ""
        expirationText.text = ""
        birthdateText.text = ""
        showToast(resources.getString(R.string.data_error_bird))
    }

    fun showExpiredError() {
        AppUtils.hideKeyboard(this, visaNumberInput)
        expeditionText.text = ""
        expirationText.text = ""
        birthdateText.text = ""
        showToast(resources.getString(R.string.data_error_expired))
    }

    fun showExpiredTimeError() {
        AppUtils.hideKeyboard(this, visaNumberInput)
        expeditionText.text = ""
        expirationText.text = ""
        birthdateText.text = ""
        showToast(resources.getString(R.string.data_error_expired_time))
    }

    fun showImageRequiredError() {
        showToast(resources.getString(R.string.image_neccesary))
    }

    /**
     * The error mark stays until clearFieldErrors runs on the next submit.
     */
    fun showZeroError(view: TextView) {
        view.requestFocus()
        view.error = resources.getString(R.string.cero)
    }

    fun showRequiredError(view: TextView) {
        view.requestFocus()
        view.error = resources.getString(R.string.require_field)
    }

    fun showExpressionError(view: TextView) {
        view.requestFocus()
        view.error = resources.getString(R.string.error_expresion)
    }

    private fun fillFields(visa: VisaDocument) {
        visaNumberInput.setText(visa.numVisa)
        fullNameInput.setText(visa.fullName)
        nationalityInput.setText(visa.nationalidad)
        // The stored gender goes through toString, so a null value becomes "null" and falls back
        // to position 0.
        genderSpinner.setSelection(findGenderPosition(visa.gender.toString()))
        birthdateText.setText(visa.birthdate)
        expeditionText.setText(visa.expeditionDate)
        expirationText.setText(visa.expirationDate)

        // Null stored images leave the bitmaps null, and onGeneralEvent then rejects them as
        // missing.
        frontBitmap = visa.imgFrontal?.let {
            BitmapFactory.decodeByteArray(it, 0, it.size)
        }
        rearBitmap = visa.imgTrasera?.let {
            BitmapFactory.decodeByteArray(it, 0, it.size)
        }

        frontImage.setImageBitmap(frontBitmap)
        rearImage.setImageBitmap(rearBitmap)

        val formatter = SimpleDateFormat("EE, MMM dd, yyyy")
        // parse throws ParseException if the stored text no longer matches the pattern in the
        // current locale; the dates not yet parsed then keep their values.
        try {
            // Parsed in this order, so a failure on the expiration text leaves birthDate at its
            // previous value.
            expeditionDate = formatter.parse(visa.expeditionDate)
            expirationDate = formatter.parse(visa.expirationDate)
            birthDate = formatter.parse(visa.birthdate)
        } catch (ignored: ParseException) {
        }
        var residenceDate2 = Date()
    }

    fun saveVisa(bmFront: Bitmap, bmRear: Bitmap) {
        // Cleared before anything is sent, so a second tap on accept does nothing until a
        // duplicate callback sets it back.
        canSubmit = false
        val name = fullNameInput.text.toString().trim()
        val visaNumber = visaNumberInput.text.toString().trim()
        val birth = birthdateText.text.toString().trim()
        val nation = nationalityInput.text.toString().trim()
        val genero = genderSpinner.selectedItem.toString()
        val expE = expeditionText.text.toString().trim()
        val expT = expirationText.text.toString().trim()
        // Both images are stored as byte arrays, and fillFields decodes them back with
        // BitmapFactory.
        val beImg = AppUtils.bitmapToBytes(bmFront)
        val reImg = AppUtils.bitmapToBytes(bmRear)
        val now = AppUtils.now()
        val later = AppUtils.now()

        val visaDocument = VisaDocument("", name, visaNumber, birth, nation, genero, expE, expT, beImg, reImg, now, later)

        // For a new visa currentVisa is null, so the id argument is the string "null"; when origin
        // is null, no action is sent.
        origin?.let { mode ->
            presenter.applyAction(visaDocument, currentVisa?.uuid.toString(), mode)
        }
    }

    companion object Launcher {
        /**
         * requestCode is stored as the origenVisa extra that onCreate reads as the mode, where 1
         * loads the visa named by visaId. The activity is started with startActivity, so no result
         * comes back.
         */
        fun open(context: Context, requestCode: Int, visaId: String) {
            val intent = Intent(context, VisaActivity::class.java).apply {
                putExtra("origenVisa", requestCode)
                putExtra("visaId", visaId)
            }
            context.startActivity(intent)
        }
    }
}

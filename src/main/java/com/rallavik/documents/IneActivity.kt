/*
 * Runs a form screen for an IneDocument. It collects text fields, a gender spinner, two picked
 * dates and front and rear camera photos, then validates them and hands the record to a
 * DocumentActionHandler presenter. The presenter is attached in onResume and cleared in onPause,
 * and it answers through the DocumentCallback methods, which load an existing record, run
 * validation or react to save results. Photos go from a tap on an image view through the camera
 * permission check and launchCamera into onActivityResult, where takingFront or takingRear picks
 * which side receives the image. The canSave flag blocks repeat saves from submission until a
 * duplicate result turns it back on.
 */
package com.rallavik.documents

import android.Manifest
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
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.rallavik.documents.database.AppDatabase
import com.rallavik.documents.model.IneDocument
import com.rallavik.documents.presenter.DocumentActionHandler
import com.rallavik.documents.util.AppUtils
import com.rallavik.documents.util.InputValidator
import com.rallavik.documents.view.DocumentCallback
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class IneActivity : DocumentsBaseActivity(), DocumentCallback {

    // ════════════════════════════════════════════════════════════════
    // Companion / Launcher
    // ════════════════════════════════════════════════════════════════

    companion object {
        /**
         * Starts this screen with two extras: "origenIne" is read into origin in onCreate, and
         * "ineId" is read in onFirstEvent to look up the stored record.
         */
        fun open(context: Context, i: Int, documentUuid: String) {
            Intent(context, IneActivity::class.java).apply {
                putExtra("origenIne", i)
                putExtra("ineId", documentUuid)
            }.also { context.startActivity(it) }
        }
    }

    // ════════════════════════════════════════════════════════════════
    // Request codes
    // ════════════════════════════════════════════════════════════════

    private val cameraRequestCode: Int = 16
    /**
     * Matched in onActivityResult; any other result, or a result other than RESULT_OK, leaves the
     * photos unchanged.
     */
    private val captureRequestCode: Int = 1

    // ════════════════════════════════════════════════════════════════
    // Properties - Presenter
    // ════════════════════════════════════════════════════════════════

    private val presenter: DocumentActionHandler by lazy { DocumentActionHandler() }

    // ════════════════════════════════════════════════════════════════
    // Properties - State
    // ════════════════════════════════════════════════════════════════

    var hasText: Boolean = false
    private lateinit var textWatcher: TextWatcher

    /**
     * Both dates start at the moment the activity is built and change only through showDatePicker.
     * onGeneralEvent compares them, while the saved record stores the displayed text instead.
     */
    var expiryDate: Date = Date()
    var issueDate: Date = Date()
    /**
     * Stays nullable because the extras bundle may be absent. A null origin skips
     * presenter.onCommand in onResume and skips applyAction in submitDocument.
     */
    private var origin: Int? = 0

    /**
     * Set only by onFirstEvent. Its uuid is passed to applyAction, and its images serve as the
     * baseline in handleBack.
     */
    private var document: IneDocument? = null

    /**
     * Holds the images used for validation and saving. They come either from a camera result or
     * from the stored bytes in populateFields.
     */
    private var frontBitmap: Bitmap? = null
    private var rearBitmap: Bitmap? = null

    // ════════════════════════════════════════════════════════════════
    // Properties - Views
    // ════════════════════════════════════════════════════════════════

    private lateinit var inputClaveElector: EditText
    private lateinit var inputFullName: EditText
    private lateinit var inputEdad: EditText
    private lateinit var inputAddress: EditText
    private lateinit var inputState: EditText
    private lateinit var inputMunicipality: EditText
    private lateinit var inputLocation: EditText
    private lateinit var inputSection: EditText
    private lateinit var inputIssue: EditText
    private lateinit var inputFolio: EditText
    private lateinit var spinnerGenero: Spinner
    private lateinit var textFexpedicion: TextView
    private lateinit var textFvigencia: TextView
    private lateinit var imgFrontal: ImageView
    private lateinit var imgTrasera: ImageView

    // ════════════════════════════════════════════════════════════════
    // Lifecycle
    // ════════════════════════════════════════════════════════════════

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ine)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let { AppUtils.setupActionBar(it, "INE") }
        AppUtils.setupStatusBar(this)

        textFexpedicion = findViewById(R.id.txtFexpedicion)
        // Mode 0 routes the picked value into issueDate.
        textFexpedicion.setOnClickListener { showDatePicker(textFexpedicion, 0) }

        textFvigencia = findViewById(R.id.txtFvigencia)
        // Mode 1 routes the picked value into expiryDate.
        textFvigencia.setOnClickListener { showDatePicker(textFvigencia, 1) }

        imgFrontal = findViewById(R.id.img_pasaporte_front)
        // Both flags are set before the permission check, so the photo that arrives later in
        // onActivityResult is routed to the front image.
        imgFrontal.setOnClickListener { takingFront = true; takingRear = false; requestCameraPermission() }

        imgTrasera = findViewById(R.id.img_pasaporte_rear)
        // Same as the front image, but takingFront is cleared, so only the rear branch runs in
        // onActivityResult.
        imgTrasera.setOnClickListener { takingRear = true; takingFront = false; requestCameraPermission() }

        inputClaveElector = findViewById(R.id.input_claveelector)
        inputFullName = findViewById(R.id.input_fullname)
        inputEdad = findViewById(R.id.input_edad)
        inputAddress = findViewById(R.id.input_address)

        inputState = findViewById(R.id.input_state)
        inputMunicipality = findViewById(R.id.input_municipality)
        inputLocation = findViewById(R.id.input_location)
        inputSection = findViewById(R.id.input_section)
        inputIssue = findViewById(R.id.input_issue)
        inputFolio = findViewById(R.id.input_folio)

        spinnerGenero = findViewById(R.id.spinner_genero)
        // Spinner entries come from R.array.tipo_genero. indexOfGender later matches a stored
        // gender string against them.
        val genderAdapter = ArrayAdapter.createFromResource(this, R.array.tipo_genero, android.R.layout.simple_spinner_item)
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerGenero.adapter = genderAdapter

        // getInt returns 0 when the key is missing but extras exist, and the safe calls give null
        // when there are no extras at all.
        origin = intent?.extras?.getInt("origenIne")

        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // This stays true while any watched field still holds text.
            override fun afterTextChanged(s: Editable) {
                // For example, clearing the name field while the folio still holds text leaves
                // hasText true. It turns false only once all twelve watched views are empty.
                hasText = listOf<TextView>(inputClaveElector, inputFullName, inputEdad, inputAddress, textFexpedicion, textFvigencia,
                    inputState, inputMunicipality, inputLocation, inputSection, inputIssue, inputFolio).any { it.text.isNotEmpty() }
            }
        }
        // Attached after all views are bound, because the watcher reads every field on each
        // change.
        attachTextWatchers()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.meeting, menu)
        return true
    }

    override fun onPause() { super.onPause(); presenter.clear() }
    /**
     * The presenter is re-attached and handed origin on every resume, not only the first. onPause
     * clears it, so callbacks arrive only while the screen is in the foreground.
     */
    override fun onResume() { super.onResume(); presenter.setValue(this); origin?.let { presenter.onCommand(it) } }

    // ════════════════════════════════════════════════════════════════
    // DocumentCallback — Named Event Dispatch
    // ════════════════════════════════════════════════════════════════

    override fun onPrimaryUpdate() {
        // Reached after a successful save. The screen closes after the toast.
        showToast(resources.getString(R.string.document_saved))
        finish()
    }

    override fun onSecondaryEvent() {
        // Re-enables the accept action that submitDocument turned off, so the user can change the
        // data and try again.
        canSave = true
        showToast(resources.getString(R.string.error_duplicate))
    }

    override fun onFinalEvent() {
        showToast(resources.getString(R.string.document_update))
        finish()
    }

    override fun onIdleEvent() {
        // Has the same effect as onSecondaryEvent: the save lock is released and the duplicate
        // message is shown.
        canSave = true
        showToast(resources.getString(R.string.error_duplicate))
    }

    override fun onFirstEvent() {
        // A missing "ineId" extra becomes the text "null" through Kotlin's nullable toString, so
        // the lookup still runs with that string.
        val id = intent?.extras?.getString("ineId").toString()
        document = AppDatabase.ineDao.findById(id)
        // Fields are filled only when the lookup finds a record. Otherwise the form stays blank.
        document?.let { populateFields(it) }
    }

    override fun onGeneralEvent() {
        // Copied into locals so the null checks below smart-cast them to non-null Bitmap for
        // submitDocument.
        val bmFront = frontBitmap
        val bmRear = rearBitmap

        // Checks run top to bottom and only the first failure is reported. For example, an empty
        // name with no photos shows just the name error, and submitDocument runs only when every
        // check passes.
        when {
            InputValidator.isEmpty(inputFullName.text.toString())       -> showRequiredError(inputFullName)
            InputValidator.isZero(inputFullName.text.toString())        -> showZeroError(inputFullName)
            InputValidator.isEmpty(inputEdad.text.toString())           -> showRequiredError(inputEdad)
            InputValidator.isZero(inputEdad.text.toString())            -> showZeroError(inputEdad)
            InputValidator.isEmpty(inputAddress.text.toString())        -> showRequiredError(inputAddress)
            InputValidator.isZero(inputAddress.text.toString())         -> showZeroError(inputAddress)
            InputValidator.isEmpty(inputClaveElector.text.toString())   -> showRequiredError(inputClaveElector)
            InputValidator.isZero(inputClaveElector.text.toString())    -> showZeroError(inputClaveElector)
            !InputValidator.isValidName(inputClaveElector.text.toString()) -> showExpressionError(inputClaveElector)
            // An issue date picked later than now clears the issue text and shows the expired
            // toast.
            issueDate.after(Date())                                     -> showExpiredError()
            // An expiry earlier than the issue date clears both date texts.
            expiryDate.before(issueDate)                                -> showExpiredTimeError()
            InputValidator.isEmpty(inputState.text.toString())          -> showRequiredError(inputState)
            InputValidator.isEmpty(inputMunicipality.text.toString())   -> showRequiredError(inputMunicipality)
            InputValidator.isEmpty(inputLocation.text.toString())       -> showRequiredError(inputLocation)
            InputValidator.isEmpty(inputSection.text.toString())        -> showRequiredError(inputSection)
            InputValidator.isEmpty(inputIssue.text.toString())          -> showRequiredError(inputIssue)
            // Either missing photo gives the same message, so the user is not told which side is
            // absent.
            bmFront == null                                             -> showImageRequired()
            bmRear == null                                              -> showImageRequired()
            else                                                        -> submitDocument(bmFront, bmRear)
        }
    }

    // ════════════════════════════════════════════════════════════════
    // Actions
    // ════════════════════════════════════════════════════════════════

    private var canSave: Boolean = true

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home   -> handleBack()
            // A tap while a submission is pending is ignored. Otherwise errors are cleared and the
            // presenter is asked to act.
            R.id.aceptar        -> if (canSave) saveDocument()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == captureRequestCode && resultCode == RESULT_OK) {
            // photoFile is the file launchCamera handed to the camera app. If it is null or
            // compression returns null, no image changes.
            photoFile?.let { photoRaw ->
                AppUtils.compressPhoto(this, photoRaw)?.let { photoCompressed ->
                    if (takingFront) {
                        AppUtils.loadPhoto(photoCompressed, imgFrontal, this)
                        // The view shows the compressed photo through loadPhoto, while a
                        // separately decoded bitmap of the same file is kept for validation and
                        // saving.
                        frontBitmap = BitmapFactory.decodeFile(photoCompressed.absolutePath)
                        // Reset so a later result cannot land on the front image unless the front
                        // view is tapped again.
                        takingFront = false
                        // Builds the path with ".jpeg" replaced by ".jpg", so both the raw capture
                        // and that sibling name are removed once the compressed copy exists.
                        val filePrevious = File(photoRaw.canonicalPath.replace(".jpeg", ".jpg"))
                        AppUtils.secureDelete(photoRaw)
                        AppUtils.secureDelete(filePrevious)
                    }
                    if (takingRear) {
                        AppUtils.loadPhoto(photoCompressed, imgTrasera, this)
                        rearBitmap = BitmapFactory.decodeFile(photoCompressed.absolutePath)
                        takingRear = false
                        val filePrevious = File(photoRaw.canonicalPath.replace(".jpeg", ".jpg"))
                        AppUtils.secureDelete(photoRaw)
                        AppUtils.secureDelete(filePrevious)
                    }
                }
            }
        }
    }

    // ════════════════════════════════════════════════════════════════
    // Private — Permissions & Camera
    // ════════════════════════════════════════════════════════════════

    private fun requestCameraPermission() {
        // When the permission is already granted, the camera opens at once. Otherwise a request is
        // made, and launchCamera runs later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            // On API levels below M no request is made here, so a tap without the permission does
            // nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(arrayOf(Manifest.permission.CAMERA), cameraRequestCode)
        } else launchCamera()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant for the first requested permission opens the camera. A denial or an empty
        // result array does nothing.
        if (requestCode == cameraRequestCode && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) launchCamera()
    }

    /**
     * Replaced on each launchCamera call and read in onActivityResult. A new capture therefore
     * overwrites the previous one.
     */
    private var photoFile: File? = null
    private var takingFront: Boolean = false
    private var takingRear: Boolean = false

    fun launchCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Nothing happens when no app can handle ACTION_IMAGE_CAPTURE.
        if (intent.resolveActivity(packageManager) != null) {
            photoFile = null
            // A failure to create the file shows its message as a toast and leaves photoFile null,
            // so the capture is not started.
            try { photoFile = AppUtils.createPhotoFile(this as Context) } catch (ex: IOException) { showToast(ex.localizedMessage ?: ex.toString()) }

            photoFile?.let { file ->
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                // The camera app writes to this content URI instead of a raw file path, which is
                // why it needs the grants below.
                val uri: Uri = FileProvider.getUriForFile(this, "com.rallavik.messenger.fileprovider", file)
                // Every activity that matches the capture intent is granted read and write access
                // to the URI, because which app will handle it is not known in advance.
                val resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                resInfoList.map { it.activityInfo.packageName }.forEach {
                    grantUriPermission(it, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) intent.putExtra("output", Uri.fromFile(file))
                intent.putExtra("output", uri)
                intent.putExtra("android.intent.extra.sizeLimit", 960)
                startActivityForResult(intent, captureRequestCode)
            }
        }
    }

    // ════════════════════════════════════════════════════════════════
    // Private — Form Helpers
    // ════════════════════════════════════════════════════════════════

    /** Mode 0 sets the issue date, mode 1 the expiry date. */
    @RequiresApi(Build.VERSION_CODES.HONEYCOMB)
    private fun showDatePicker(textView: TextView, mode: Int) {
        AppUtils.showDateTimePicker(this, false, object : InputValidator.DateCallback {
            override fun onDateSelected(result: Date) {
                // The pattern gives a weekday, month, day and year in the default locale.
                // WordUtils.capitalize then upper-cases the first letter of each word for display.
                val format = SimpleDateFormat("EE, MMM dd, yyyy")
                when (mode) {
                    // The else branch only updates the text. Neither stored date changes for modes
                    // other than 0 and 1.
                    1 -> { expiryDate = result; textView.setText(org.apache.commons.lang3.text.WordUtils.capitalize(format.format(result))) }
                    0 -> { issueDate = result;  textView.setText(org.apache.commons.lang3.text.WordUtils.capitalize(format.format(result))) }
                    else -> textView.setText(org.apache.commons.lang3.text.WordUtils.capitalize(format.format(result)))
                }
            }
        })
    }

    /**
     * Setting text here fires textWatcher, so hasText becomes true when a loaded record has any
     * filled field. Only the date texts are restored, while issueDate and expiryDate keep their
     * last values.
     */
    private fun populateFields(h: IneDocument) {
        inputClaveElector.setText(h.claveElector)
        inputFullName.setText(h.fullName)
        inputEdad.setText(h.age)
        spinnerGenero.setSelection(indexOfGender(h.gender.toString()))
        inputAddress.setText(h.address)
        textFexpedicion.setText(h.expeditionDate)
        textFvigencia.setText(h.expirationDate)
        inputState.setText(h.state)
        inputMunicipality.setText(h.municipality)
        inputLocation.setText(h.location)
        inputSection.setText(h.section)
        inputIssue.setText(h.issue)
        inputFolio.setText(h.folio)
        // Null image bytes leave the bitmap null, so onGeneralEvent will ask for that photo again.
        frontBitmap = h.imgFrontal?.let { AppUtils.bytesToBitmap(it) }
        rearBitmap = h.imgTrasera?.let { AppUtils.bytesToBitmap(it) }
        imgFrontal.setImageBitmap(frontBitmap)
        imgTrasera.setImageBitmap(rearBitmap)
    }

    fun saveDocument() {
        // Old errors and focus are removed first, so that only the next validation result is
        // visible.
        clearErrors()
        presenter.refresh()
    }

    /** Encapsula los datos del formulario en un [IneDocument] y delega al presenter. */
    fun submitDocument(bmFront: Bitmap, bmRear: Bitmap) {
        // Set before building the record, so menu taps are ignored while the presenter handles it.
        canSave = false
        val voterKey    = inputClaveElector.text.toString().trim()
        val fullName    = inputFullName.text.toString().trim()
        val age         = inputEdad.text.toString().trim()
        val gender      = spinnerGenero.selectedItem.toString()
        val address     = inputAddress.text.toString().trim()
        // These locals shadow the issueDate and expiryDate properties. The record stores the
        // formatted display text, not the Date values.
        val issueDate   = textFexpedicion.text.toString().trim()
        val expiryDate  = textFvigencia.text.toString().trim()
        val state       = inputState.text.toString().trim()
        val municipality = inputMunicipality.text.toString().trim()
        val location    = inputLocation.text.toString().trim()
        val section     = inputSection.text.toString().trim()
        val issue       = inputIssue.text.toString().trim()
        val folio       = inputFolio.text.toString().trim()
        val frontBytes  = AppUtils.bitmapToBytes(bmFront)
        val rearBytes   = AppUtils.bitmapToBytes(bmRear)

        // now() is called twice, so the two stamps may differ slightly.
        val createdAt = AppUtils.now()
        val updatedAt = AppUtils.now()

        val h = IneDocument(
            "", voterKey, fullName, age, gender, address,
            issueDate, expiryDate, state, municipality, location,
            section, issue, folio,
            frontBytes, rearBytes, createdAt, updatedAt
        )
        // When no record was loaded, document?.uuid.toString() passes the text "null". Nothing is
        // submitted when origin is null.
        origin?.let { ori -> presenter.applyAction(h, document?.uuid.toString(), ori) }
    }

    private fun indexOfGender(s: String): Int {
        var index = 0
        // A linear search over the spinner entries. If nothing matches, the result stays 0, so the
        // first entry is selected. For example, a stored gender missing from the array selects
        // position 0.
        for (i in 0 until spinnerGenero.count) {
            if (spinnerGenero.getItemAtPosition(i).toString() == s) { index = i; break }
        }
        return index
    }

    // ════════════════════════════════════════════════════════════════
    // Private — TextWatcher & Error helpers
    // ════════════════════════════════════════════════════════════════

    private fun attachTextWatchers() {
        // The same watcher is shared by all fields, because it recomputes hasText from every field
        // each time.
        inputClaveElector.addTextChangedListener(textWatcher)
        inputFullName.addTextChangedListener(textWatcher)
        inputEdad.addTextChangedListener(textWatcher)
        inputAddress.addTextChangedListener(textWatcher)
        textFexpedicion.addTextChangedListener(textWatcher)
        textFvigencia.addTextChangedListener(textWatcher)
        inputState.addTextChangedListener(textWatcher)
        inputMunicipality.addTextChangedListener(textWatcher)
        inputLocation.addTextChangedListener(textWatcher)
        inputSection.addTextChangedListener(textWatcher)
        inputIssue.addTextChangedListener(textWatcher)
        inputFolio.addTextChangedListener(textWatcher)
    }

    private fun clearErrors() {
        inputFullName.error = null
        inputEdad.error = null
        inputAddress.error = null
        inputClaveElector.error = null
        inputState.error = null
        inputMunicipality.error = null
        inputLocation.error = null
        inputSection.error = null
        inputIssue.error = null
        inputFullName.clearFocus()
        inputEdad.clearFocus()
        inputAddress.clearFocus()
        inputClaveElector.clearFocus()
        inputState.clearFocus()
        inputMunicipality.clearFocus()
        inputLocation.clearFocus()
        inputSection.clearFocus()
        inputIssue.clearFocus()
    }

    private fun handleBack() {
        // Any typed text sends the user through onBackPressed(). finish() is called directly only
        // when nothing appears to have changed.
        if (hasText) onBackPressed()
        else if (origin != 0) {
            // For a loaded record, the stored images are decoded again so they can be compared
            // pixel by pixel with the current bitmaps.
            val prevFront = document?.imgFrontal?.let { AppUtils.bytesToBitmap(it) }
            val prevRear = document?.imgTrasera?.let { AppUtils.bytesToBitmap(it) }
            if (prevFront != null && prevRear != null) {
                // Closes directly only when both current photos equal the stored ones. Any other
                // case goes through onBackPressed().
                if (prevFront.sameAs(frontBitmap) && prevRear.sameAs(rearBitmap)) finish()
                else onBackPressed()
            } else onBackPressed()
        } else {
            // For a new record (origin 0), the screen closes directly only when neither photo was
            // taken.
            if (frontBitmap == null && rearBitmap == null) finish() else onBackPressed()
        }
    }

    // ════════════════════════════════════════════════════════════════
    // UI Feedback
    // ════════════════════════════════════════════════════════════════

    fun showExpiredError() {
        // The keyboard is hidden using inputFolio's window token before the toast, so the message
        // stays visible.
        AppUtils.hideKeyboard(this, inputFolio)
        // Only the shown text is cleared. The issueDate property keeps the rejected value until a
        // new date is picked.
        textFexpedicion.setText("")
        showToast(resources.getString(R.string.data_error_expired))
    }

    fun showExpiredTimeError() {
        AppUtils.hideKeyboard(this, inputFolio)
        textFexpedicion.setText("")
        textFvigencia.setText("")
        showToast(resources.getString(R.string.data_error_expired_time))
    }

    fun showImageRequired() {
        showToast(resources.getString(R.string.image_neccesary))
    }

    fun showToast(msg: String) {
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        // Centering the toast keeps it clear of the keyboard and the bottom of the form.
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    fun showRequiredError(input: TextView) {
        // Focus is moved first so that the error popup appears on the field that failed.
        input.requestFocus()
        input.error = resources.getString(R.string.require_field)
    }

    fun showExpressionError(input: TextView) {
        input.requestFocus()
        input.error = resources.getString(R.string.error_expresion)
    }

    fun showZeroError(input: TextView) {
        input.requestFocus()
        // Uses the R.string.cero message for a field that InputValidator.isZero rejects.
        input.error = resources.getString(R.string.cero)
    }
}

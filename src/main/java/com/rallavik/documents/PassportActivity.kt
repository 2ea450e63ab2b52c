/*
 * Shows a form for one passport record: number, full name, nationality, gender, three dates picked
 * from a dialog, and front and rear photos taken with the camera. Each picked date is kept twice,
 * as display text in a view and as a Date field, and the date checks compare the Date fields. The
 * presenter is created lazily, handed this activity in onResume and cleared in onPause; onResume
 * also passes it the origin read from the launch intent. When the form is submitted,
 * onGeneralEvent runs a chain of checks, and only when all pass does saveDocument build a
 * PassportDocument for presenter.applyAction. The other DocumentCallback overrides load a stored
 * record into the form, or show a toast and either close the screen or allow saving again.
 */
package com.rallavik.documents

import android.Manifest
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

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.rallavik.documents.database.AppDatabase
import com.rallavik.documents.model.PassportDocument
import com.rallavik.documents.presenter.DocumentActionHandler
import com.rallavik.documents.util.AppUtils
import com.rallavik.documents.util.InputValidator
import com.rallavik.documents.view.DocumentCallback

import java.io.File
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class PassportActivity : DocumentsBaseActivity(), DocumentCallback {


    /**
     * File created for the photo being taken now. onActivityResult reads it after the camera
     * returns, and launchCamera resets it before each capture.
     */
    private var tempFile: File? = null
    /**
     * At most one of captureFront and captureRear is true. The image click listeners set them, and
     * onActivityResult clears the one it used, so the next photo fills the image that was tapped.
     */
    private var captureFront: Boolean = false
    private var captureRear: Boolean = false
    /**
     * Set either from a compressed capture or from the stored bytes in fillForm. Both bitmaps are
     * required before saving, and handleBackPressed compares them with the stored images.
     */
    private var frontBitmap: Bitmap? = null
    private var rearBitmap: Bitmap? = null
    private lateinit var passportNumberInput: EditText
    private lateinit var fullNameInput: EditText
    private lateinit var nationalityInput: EditText
    private lateinit var genderSpinner: Spinner
    private lateinit var birthDateView: TextView
    private lateinit var issuedDateView: TextView
    private lateinit var expiresDateView: TextView
    private lateinit var frontImage: ImageView
    private lateinit var rearImage: ImageView

    /**
     * Record loaded in onFirstEvent. saveDocument passes its uuid to the presenter, and
     * handleBackPressed compares its images with the current bitmaps.
     */
    private var passport: PassportDocument? = null
    private lateinit var textWatcher: TextWatcher
    /**
     * Set only by the text watcher: true while any watched field still holds text.
     * handleBackPressed reads it.
     */
    var modified = false
    private val cameraPermissionRequest: Int = 16
    private val captureRequest: Int = 1

    /**
     * These dates default to the moment the activity was created, until a date is picked or
     * fillForm parses one. Clearing a date view does not reset them; the empty-text checks in
     * onGeneralEvent make the user pick again before these are compared.
     */
    var issuedDate = Date()
    var birthDate: Date = Date()
    /**
     * Read from the "origenPassport" extra. getInt gives 0 when the key is absent, and the safe
     * calls give null when the intent has no extras. handleBackPressed treats any value other than
     * 0, null included, as editing a loaded record.
     */
    private  var origin: Int? = 0
    /**
     * Cleared when saveDocument starts and set again by onSecondaryEvent and onIdleEvent. While it
     * is false, the accept menu item does nothing, so one record is not submitted twice.
     */
    private var saveEnabled = true
    var expiryDate: Date = Date()


    /**
     * Keeping the Lazy itself means the handler is built only on first use, which is the setValue
     * call in onResume.
     */
    private val presenterLazy = lazy { DocumentActionHandler() }
    private val presenter by presenterLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passport)
        setSupportActionBar(findViewById(R.id.toolbar))
       
        supportActionBar?.let { actionBar ->
            AppUtils.setupActionBar(actionBar, resources.getString(R.string.passport))
        }

       
        birthDateView = findViewById(R.id.txtFnacimiento)
        issuedDateView = findViewById(R.id.txtFexpedicion)
        expiresDateView = findViewById(R.id.txtFcaducidad)
        frontImage = findViewById(R.id.img_pasaporte_front)
        rearImage = findViewById(R.id.img_pasaporte_rear)

       
        passportNumberInput = findViewById(R.id.input_numpassport)
        fullNameInput = findViewById(R.id.input_fullname)
        nationalityInput = findViewById(R.id.input_nationalidad)
        genderSpinner = findViewById(R.id.spinner_genero)

       
        // The second argument tells the picker which Date field to set: 2 (any value other than 0
        // or 1) is the birth date, 0 the issued date, 1 the expiry date.
        birthDateView.setOnClickListener { showDatePicker(birthDateView, 2) }
        issuedDateView.setOnClickListener { showDatePicker(issuedDateView, 0) }
        expiresDateView.setOnClickListener { showDatePicker(expiresDateView, 1) }

       
        frontImage.setOnClickListener {
            captureFront = true
            captureRear = false
            checkCameraPermission()
        }

        rearImage.setOnClickListener {
            captureRear = true
            captureFront = false
            checkCameraPermission()
        }

        
        val spinnerAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.tipo_genero,
            android.R.layout.simple_spinner_item
        )
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        genderSpinner.adapter = spinnerAdapter

        // Read before onResume runs, which passes this value to presenter.onCommand.
        origin = intent?.extras?.getInt("origenPassport")
        // One watcher serves all six fields. On any change it recomputes modified across every
        // field, so clearing one field leaves modified true while another still has text.
        textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                modified = listOf<TextView>(passportNumberInput, fullNameInput, nationalityInput, birthDateView,
                    issuedDateView, expiresDateView).any { it.text.isNotEmpty() }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        // Attached after every view is looked up, because the watcher reads all six views.
        attachTextWatchers()
    }

    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Below API 23 there are no runtime permission requests, so a missing permission there
            // leaves this method doing nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), cameraPermissionRequest)
            }
        } else {
            launchCamera()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The camera starts only if the first result is a grant. A denial or an empty result (a
        // cancelled request) does nothing.
        if (requestCode == cameraPermissionRequest && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            launchCamera()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.meeting, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
      
        when (item.itemId) {
            android.R.id.home -> handleBackPressed()
            // The accept item submits only while no save is pending. Both branches still fall
            // through to the superclass result.
            R.id.aceptar -> {if (saveEnabled){ submitForm() } }
           
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        presenter.clear()
    }

    override fun onResume() {
        super.onResume()
        // The activity is handed to the presenter before onCommand, and onPause clears it again,
        // so each resume sets it up anew.
        presenter.setValue(this)
        origin?.let { presenter.onCommand(it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == captureRequest && resultCode == Activity.RESULT_OK) {
            // Nothing is updated when tempFile is null or when compressPhoto returns null.
            tempFile?.let { file ->
                AppUtils.compressPhoto(this, file)?.let { compressedImage ->
                    if (captureFront) {
                        AppUtils.loadPhoto(compressedImage, frontImage, this)
                        frontBitmap = BitmapFactory.decodeFile(compressedImage.absolutePath)
                        captureFront = false
                        // Builds the path of a ".jpg" sibling from the captured ".jpeg" name, e.g.
                        // "IMG_1.jpeg" gives "IMG_1.jpg". If the name has no ".jpeg", the path is
                        // unchanged and both deletes target the same file. The bitmap has already
                        // been decoded from the compressed file at this point.
                        val oldFilePath = file.canonicalPath.replace(".jpeg", ".jpg")
                        val oldFile = File(oldFilePath)
                        AppUtils.secureDelete(file)
                        AppUtils.secureDelete(oldFile)
                    }
                    if (captureRear) {
                        AppUtils.loadPhoto(compressedImage, rearImage, this)
                        rearBitmap = BitmapFactory.decodeFile(compressedImage.absolutePath)
                        captureRear = false
                        val oldFilePath = file.canonicalPath.replace(".jpeg", ".jpg")
                        val oldFile = File(oldFilePath)
                        AppUtils.secureDelete(file)
                        AppUtils.secureDelete(oldFile)
                    }
                }
            }
        }
    }

    fun launchCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The capture is started only when some installed app can handle the intent.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Reset so that a failed createPhotoFile does not reuse the file from an earlier
            // capture.
            tempFile = null
            try {
                tempFile = AppUtils.createPhotoFile(this)
            } catch (ex: IOException) {
                // without a photo file the camera is not started
                showToast(ex.localizedMessage ?: ex.toString())
            }

            tempFile?.let { file ->
                takePictureIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                // Gives a content URI for the private file, which the camera app gets access to
                // through the grants below.
                val photoURI = FileProvider.getUriForFile(this, "com.rallavik.messenger.fileprovider", file)
                val resInfoList = packageManager.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY)

                val packageNames = resInfoList.map { it.activityInfo.packageName }
                // Grants read and write access on the URI to every package that can handle the
                // capture intent, so whichever camera app the user picks can write the photo.
                packageNames.forEach { packageName ->
                    grantUriPermission(
                        packageName,
                        photoURI,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file))
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 960)
                startActivityForResult(takePictureIntent, captureRequest)
            }
        }
    }

    fun showToast(msg: String) {
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * Clears the previous round of errors and focus, then calls presenter.refresh(). Validation
     * and saving happen in onGeneralEvent, not here.
     */
    fun submitForm() {
        clearErrors()

        presenter.refresh()
    }

    /**
     * Checks run in order and stop at the first failure, so only one error is shown per submit:
     * the number (empty, zero, pattern), then name and nationality (empty, letters only), then the
     * three date texts for emptiness, then how the dates relate, and last the two photos.
     */
    override fun onGeneralEvent() {
        val bmRear = this.rearBitmap
        val bmFront = this.frontBitmap
        val input  = InputValidator

           if (input.isEmpty(passportNumberInput.text.toString()))
           {
               showRequiredError(passportNumberInput)
           }
        else if (input.isZero(passportNumberInput.text.toString()))
        {
            showZeroValueError(passportNumberInput)
        }
        else if (!input.isValidName(passportNumberInput.text.toString()))
        {
            showExpressionError(passportNumberInput)
        }
        else if (input.isEmpty(fullNameInput.text.toString()))
        {
            showRequiredError(fullNameInput)
        }
        else if (!input.isLettersOnly(fullNameInput.text.toString()))
        {
            showExpressionError(fullNameInput)
        }
        else if (input.isEmpty(nationalityInput.text.toString()))
        {
            showRequiredError(nationalityInput)
        }
        else if (!input.isLettersOnly(nationalityInput.text.toString()))
        {
            showExpressionError(nationalityInput)
        }
        else if (input.isEmpty(birthDateView.text.toString()))
        {
            showRequiredError(birthDateView)
        }
        else if (input.isEmpty(issuedDateView.text.toString()))
        {
            showRequiredError(issuedDateView)
        }
        else if (input.isEmpty(expiresDateView.text.toString()))
        {
            showRequiredError(expiresDateView)
        }
        else if (birthDate.after(Date()) || DateUtils.isToday(birthDate.time) || birthDate.after(issuedDate)){

            showInvalidBirthDate()

        } else if (expiryDate.before(issuedDate) ) {

         showExpiredPassport()


        } else if (org.apache.commons.lang3.time.DateUtils.isSameDay(birthDate, issuedDate))

        {
            showExpiredTimeError()
        }
        else if (org.apache.commons.lang3.time.DateUtils.isSameDay(issuedDate, expiryDate))
        {
            showExpiredTimeError()
        }
        else

        {

            // Both photos must exist. Each bitmap comes from a capture or from the stored record.
            if(bmFront == null)
            {
                showImageRequired()
            }else if(bmRear == null){

                showImageRequired()

            }else {

                saveDocument(bmFront, bmRear)
            }
        }



    }

    /**
     * Shows the update message and closes the screen.
     */
    override fun onFinalEvent() {
        showToast(resources.getString(R.string.document_update))
        finish()
    }

    /**
     * Shows the saved message and closes the screen.
     */
    override fun onPrimaryUpdate() {

        showToast(resources.getString(R.string.document_saved))
        finish()
    }

    /**
     * Allows saving again so the user can correct the record after the duplicate message.
     */
    override fun onSecondaryEvent() {
        saveEnabled = true
        showToast(resources.getString(R.string.error_duplicate))
    }

    override fun onIdleEvent() {
        saveEnabled = true
        showToast(resources.getString(R.string.error_duplicate))
    }

    /**
     * Looks up the record by the "passportId" extra. When the lookup returns null, the form stays
     * empty.
     */
    override fun onFirstEvent() {
        val passportId = intent?.extras?.getString("passportId")
        passport = AppDatabase.passportDao.findById(passportId.toString())
        passport?.let { fillForm(it) }
    }

    private fun fillForm(passport: PassportDocument) {

        passportNumberInput.setText(passport.numPassport)
        fullNameInput.setText(passport.fullName)
        nationalityInput.setText(passport.nationality)
        // Selects the spinner entry whose text equals the stored gender, or the first entry if
        // none does.
        genderSpinner.setSelection(findGenderPosition(passport.gender.toString()))
        // Setting these texts fires the shared text watcher, so a loaded record with any text in
        // these fields sets modified to true.
        birthDateView.text = (passport.birthdate)
        issuedDateView.text = (passport.expeditionDate)
        expiresDateView.text = (passport.expirationDate)
        // Uses the same pattern that showDatePicker formats with. parse throws ParseException when
        // the stored text does not match it, and it uses the default locale for day and month
        // names. A date that does not parse keeps its value.
        birthDate = try { SimpleDateFormat("EE, MMM dd, yyyy").parse(passport.birthdate) } catch (e: ParseException) { birthDate }
        expiryDate = try { SimpleDateFormat("EE, MMM dd, yyyy").parse(passport.expirationDate) } catch (e: ParseException) { expiryDate }
        issuedDate = try { SimpleDateFormat("EE, MMM dd, yyyy").parse(passport.expeditionDate) } catch (e: ParseException) { issuedDate }
        // Stored images become the current bitmaps, so the record can be saved again without
        // taking new photos. A missing image sets the view to no bitmap.
        frontBitmap = passport.imgFrontal?.let { AppUtils.bytesToBitmap(it) }
        rearBitmap = passport.imgTrasera?.let { AppUtils.bytesToBitmap(it) }

        frontImage.setImageBitmap(frontBitmap)
        rearImage.setImageBitmap(rearBitmap)

    }

    private fun attachTextWatchers() {
        passportNumberInput.addTextChangedListener(textWatcher)
        fullNameInput.addTextChangedListener(textWatcher)
        nationalityInput.addTextChangedListener(textWatcher)
        birthDateView.addTextChangedListener(textWatcher)
        issuedDateView.addTextChangedListener(textWatcher)
        expiresDateView.addTextChangedListener(textWatcher)
    }

    /**
     * Resets the error mark and focus on all six fields before a new validation round, so errors
     * from a previous submit do not remain.
     */
    private fun clearErrors() {
        passportNumberInput.error = null
        fullNameInput.error = null
        nationalityInput.error = null
        birthDateView.error = null
        issuedDateView.error = null
        expiresDateView.error = null

        passportNumberInput.clearFocus()
        fullNameInput.clearFocus()
        nationalityInput.clearFocus()
        birthDateView.clearFocus()
        issuedDateView.clearFocus()
        expiresDateView.clearFocus()
    }

   

    /**
     * Clears all three date texts, which forces the user to pick the dates again.
     */
    fun showInvalidBirthDate() {
        AppUtils.hideKeyboard(this, passportNumberInput)

        issuedDateView.text = ""
        expiresDateView.text = ""
        birthDateView.text = ""

        showToast(resources.getString(R.string.data_error_bird))
    }

    fun showImageRequired() {
        showToast(resources.getString(R.string.image_neccesary))
    }

    /**
     * Linear search by the item's text. It returns 0 when nothing matches, so an unknown gender
     * selects the first entry.
     */
    private fun findGenderPosition(gender: String): Int {
        for (i in 0 until genderSpinner.count) {
            if (genderSpinner.getItemAtPosition(i).toString() == gender) {
                return i
            }
        }
        return 0
    }

    /**
     * Focus moves to the field so its error mark is shown at once.
     */
    fun showExpressionError(input: TextView) {
        input.requestFocus()
        input.error = resources.getString(R.string.error_expresion)
    }

    fun showRequiredError(input: TextView) {
        input.requestFocus()
        input.error = resources.getString(R.string.require_field)
    }

    fun showZeroValueError(input: TextView) {
        input.requestFocus()
        input.error = resources.getString(R.string.cero)
    }

    /**
     * Only the issued date is cleared here, since expiry before issue is the failing case.
     */
    fun showExpiredPassport() {
        
        AppUtils.hideKeyboard(this, passportNumberInput)
        issuedDateView.text = ""

        showToast(resources.getString(R.string.data_error_expired))
    }

    fun showExpiredTimeError() {
      
        AppUtils.hideKeyboard(this, passportNumberInput)
        issuedDateView.text = ""
        expiresDateView.text = ""
        birthDateView.text = ""

        showToast(resources.getString(R.string.data_error_expired_time))
    }

    fun saveDocument(bmFront: Bitmap, bmRear: Bitmap)
       {

        // Set before the presenter is called, which blocks the accept item until a duplicate
        // callback enables it again.
        saveEnabled = false

        val passportNumber = passportNumberInput.text.toString().trim()
        val fullName = fullNameInput.text.toString().trim()
        val nationality = nationalityInput.text.toString().trim()
        // Dates are stored as the displayed text, in the picker's format, which fillForm later
        // parses back.
        val birthDate = birthDateView.text.toString().trim()
        val gender = genderSpinner.selectedItem.toString().trim()
        val passportIssueDate = issuedDateView.text.toString().trim()
        val passportExpiryDate = expiresDateView.text.toString().trim()

        val frontBytes  = AppUtils.bitmapToBytes(bmFront)
        val rearBytes   = AppUtils.bitmapToBytes(bmRear)
        val created_at  = AppUtils.now()
        val updated_at  = AppUtils.now()
        // The new document gets an empty uuid. The existing record's id goes separately as oId,
        // which becomes the text "null" through toString when no record was loaded.
        val uuid        = ""
        var oId         = passport?.uuid


        val document =  PassportDocument( uuid, passportNumber,fullName,nationality, birthDate, gender,
                          passportIssueDate, passportExpiryDate,frontBytes,rearBytes, created_at, updated_at  )

        // Nothing is sent when origin is null.
        origin?.let { presenter.applyAction(document, oId.toString(), it) }
       }

    // dateType: 0 = issued date, 1 = expiry date, otherwise birth date
    private fun showDatePicker(view: TextView, dateType: Int) {
        AppUtils.showDateTimePicker(this, false, object : InputValidator.DateCallback {
            override fun onDateSelected(date: Date) {
                // Same pattern that fillForm parses with. The pattern uses the default locale for
                // day and month names, and WordUtils.capitalize then uppercases the first letter
                // of each word of the result.
                val format = SimpleDateFormat("EE, MMM dd, yyyy")
                when (dateType) {
                    0 -> {
                        issuedDate = date
                        view.text = org.apache.commons.lang3.text.WordUtils.capitalize(format.format(date))
                    }

                    1 ->{
                        expiryDate = date
                        view.text = org.apache.commons.lang3.text.WordUtils.capitalize(format.format(date))

                    }
                    else -> {
                        birthDate = date
                        view.text = org.apache.commons.lang3.text.WordUtils.capitalize(format.format(date))
                    }
                }
            }
        })
    }

    /**
     * Chooses between finish() and onBackPressed(). finish() is used only when nothing has
     * changed: no text in any watched field and, when editing, both current bitmaps equal the
     * stored ones by sameAs, or for a new record no photo taken at all.
     */
    private fun handleBackPressed() {
        val bmF: Bitmap?
        val bmR: Bitmap?

        if (modified) {
            onBackPressed()
            return
        }

      
        if (origin != 0) {
          
            // Decodes the stored images again so they can be compared pixel by pixel with the
            // current bitmaps. If either stored image is missing, the screen goes through
            // onBackPressed.
            bmF = passport?.imgFrontal?.let { AppUtils.bytesToBitmap(it) }
            bmR = passport?.imgTrasera?.let { AppUtils.bytesToBitmap(it) }

            if (bmF != null && bmR != null) {
                if (bmF.sameAs(frontBitmap) && bmR.sameAs(rearBitmap)) {
                    finish()
                } else {
                    onBackPressed()
                }
            } else {
                onBackPressed()
            }

        } else {

            if (frontBitmap == null && rearBitmap == null) {

                finish()
            } else {

                onBackPressed()
            }
        }
    }

    companion object Launcher {



        /**
         * Starts the screen with the two extras that onCreate and onFirstEvent read, using the
         * same keys.
         */
        fun open(context: Context, origin: Int, documentUuid: String)
        {
            val documentIntent = Intent(context, com.rallavik.documents.PassportActivity::class.java).apply {
                putExtra("origenPassport", origin)
                putExtra("passportId", documentUuid )
            }
            context.startActivity(documentIntent)

        }
    }

}

/*
 * Screen for entering or editing a car insurance record: five text fields, two dates chosen in a
 * picker dialog, and front and rear photos taken with the camera app. onResume hands the activity
 * to the presenter with setValue and passes origin to onCommand, and onPause calls clear. Results
 * come back through the DocumentCallback overrides: onFirstEvent loads a stored record and fills
 * the fields, onGeneralEvent validates and builds a new record, and the other overrides show a
 * toast and then either finish or allow saving again. A photo is taken in steps: a click marks a
 * side as pending, the permission check leads to openCamera, and onActivityResult decodes the
 * compressed capture into that side's bitmap. State kept across these callbacks: the pending
 * flags, both bitmaps, photoFile, origin, insurance and readyToSave.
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
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.rallavik.documents.database.AppDatabase
import com.rallavik.documents.model.CarInsuranceDocument
import com.rallavik.documents.presenter.DocumentActionHandler
import com.rallavik.documents.util.AppUtils
import com.rallavik.documents.util.InputValidator
import com.rallavik.documents.view.DocumentCallback
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class CarInsuranceActivity: DocumentsBaseActivity(), DocumentCallback {

    /**
     * Request codes for the camera permission request and the capture result; each code is
     * compared only in its own callback.
     */
    private val cameraPermissionRequest = 0x10
    private val imageCaptureRequest = 0x01

    /**
     * Set by openCamera and read back in onActivityResult, so it holds the target file while the
     * camera app is open.
     */
    private var photoFile : File? = null

    // image views
    private lateinit var frontImage : ImageView
    private lateinit var rearImage : ImageView

    /**
     * Marks which image view the next capture belongs to. The click handlers set one flag true and
     * the other false, and onActivityResult resets the flag it used.
     */
    private var frontPending = false
    private var rearPending = false

    /**
     * These bitmaps are the images that get validated and saved. They come from a capture or from
     * the stored record in fillFields, and handleBack compares them with the stored bytes.
     */
    private var frontBitmap: Bitmap? = null
    private var rearBitmap: Bitmap? = null

    // text views
    private lateinit var expiryDateView : TextView
    private lateinit var expeditionDateView : TextView

    private lateinit var insuranceCompanyInput : EditText
    private lateinit var policyNumberInput : EditText

    private lateinit var nameInput : EditText
    private lateinit var carModelInput : EditText
    private lateinit var carYearInput : EditText


    /**
     * One watcher instance is attached to all seven views and recomputes hasInput from every view,
     * not just the one that changed.
     */
    private lateinit var textWatcher: TextWatcher
    /**
     * This is true while any of the watched fields still holds text.
     */
    private var hasInput = false

    // data model
    private var insurance: CarInsuranceDocument? = null

    fun setHasInput(input: Boolean) {
        this.hasInput = input
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        val inflater = menuInflater
        // This menu supplies the R.id.aceptar item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.meeting, menu)
        return true
    }

    override fun onPause() {
        super.onPause()

        // Pairs with the setValue call in onResume.
        presenter.clear()
    }

    override fun onResume() {
        super.onResume()

        presenter.setValue(this)

        // getInt returns 0 for a missing key when extras exist; origin is null only when there are
        // no extras, and then onCommand is skipped.
        origin?.let { origin ->
            presenter.onCommand(origin)
        }
    }

    /**
     * readyToSave blocks a second save while one is running: saveWithImages sets it false, and the
     * duplicate callbacks set it true again. Both branches still return the result of super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
              handleBack()
            }
            R.id.aceptar -> {
                if(readyToSave) save()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful capture is handled. If compressPhoto returns null, both bitmaps and
        // flags stay as they were.
        if(requestCode == imageCaptureRequest && resultCode == Activity.RESULT_OK) {
            photoFile?.let { photo ->
                val compressedPhoto = AppUtils.compressPhoto(this, photo)
                compressedPhoto?.let { compressed ->

                    if(frontPending) {
                        AppUtils.loadPhoto(compressed, frontImage, this)
                        frontBitmap = BitmapFactory.decodeFile(compressed.absolutePath)
                        frontPending = false
                        // The path is the capture path with ".jpeg" replaced by ".jpg", so
                        // /x/IMG_1.jpeg gives /x/IMG_1.jpg. Both files are deleted after the
                        // compressed copy has been decoded.
                        val original = File("${photo.canonicalPath.replace(".jpeg", ".jpg")}")
                        AppUtils.secureDelete(photo)
                        AppUtils.secureDelete(original)
                    }

                    // The click handlers make the flags exclusive, so only one of these two blocks
                    // runs for a capture.
                    if(rearPending) {
                        AppUtils.loadPhoto(compressed, rearImage, this)
                        rearBitmap = BitmapFactory.decodeFile(compressed.absolutePath)
                        rearPending = false
                        val original = File("${photo.canonicalPath.replace(".jpeg", ".jpg")}")
                        AppUtils.secureDelete(photo)
                        AppUtils.secureDelete(original)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_seg_auto)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let { actionBar ->
            AppUtils.setupActionBar(actionBar, resources.getString(R.string.card_insurance))
        }

        AppUtils.setupStatusBar(this)

        // set up date pickers
        expeditionDateView = findViewById(R.id.txtFexpedicion)
        expeditionDateView.setOnClickListener {
            pickDate(expeditionDateView, 0)
        }
        expiryDateView = findViewById(R.id.txtFcaducidad)
        expiryDateView.setOnClickListener {
            pickDate(expiryDateView, 1)
        }

        // set up image views
        frontImage = findViewById(R.id.img_pasaporte_front)
        // The side is recorded before the permission check, so the flag is still set when
        // openCamera runs later from onRequestPermissionsResult.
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

        // set up user input fields
        insuranceCompanyInput = findViewById(R.id.input_insurancecompany)
        policyNumberInput = findViewById(R.id.input_numpoliza)
        nameInput = findViewById(R.id.input_nameinsure)
        carModelInput = findViewById(R.id.input_carmodel)
        carYearInput = findViewById(R.id.input_caryear)

        // Read once here, replacing the default 0; handleBack, onResume and saveWithImages all use
        // it.
        origin = intent?.extras?.getInt("origencarInsurance")

        // set up text watcher for user input
        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }

            // True if any of the seven views holds text. Typing a letter and then erasing it, with
            // everything else empty, sets it back to false. The date views count too, because
            // setting their text fires the watcher.
            override fun afterTextChanged(editable: Editable) {
                setHasInput(listOf<TextView>(policyNumberInput, insuranceCompanyInput, nameInput, carModelInput,
                        carYearInput, expeditionDateView, expiryDateView).any { it.text.isNotEmpty() })
            }
        }
        // The watchers are attached before onFirstEvent can call fillFields. Loading a stored
        // record therefore sets hasInput to true, and handleBack then goes through onBackPressed.
        addTextWatchers()
    }

    /**
     * Created on first use, which in the normal lifecycle is the setValue call in onResume.
     */
    private val presenter: DocumentActionHandler by lazy { DocumentActionHandler() }

    private fun addTextWatchers() {
        policyNumberInput.addTextChangedListener(textWatcher)
        insuranceCompanyInput.addTextChangedListener(textWatcher)
        nameInput.addTextChangedListener(textWatcher)
        carModelInput.addTextChangedListener(textWatcher)
        carYearInput.addTextChangedListener(textWatcher)
        expeditionDateView.addTextChangedListener(textWatcher)
        expiryDateView.addTextChangedListener(textWatcher)
    }

    /**
     * Removes earlier error messages and focus from all seven views, so only the failure found by
     * the next validation is shown.
     */
    private fun clearErrors() {
        insuranceCompanyInput.error = null
        policyNumberInput.error = null

        nameInput.error = null
        carModelInput.error = null
        carYearInput.error = null
        expeditionDateView.error = null
        expiryDateView.error = null

        insuranceCompanyInput.clearFocus()
        policyNumberInput.clearFocus()

        nameInput.clearFocus()
        carModelInput.clearFocus()
        carYearInput.clearFocus()
        expeditionDateView.clearFocus()
        expiryDateView.clearFocus()
    }

    /**
     * Text input always defers to onBackPressed. With origin 0, leaving with no photos finishes at
     * once. Otherwise the stored images are compared with the current ones; when either stored
     * image is missing it goes through onBackPressed.
     */
    private fun handleBack() {
        when {
            hasInput -> onBackPressed()
            origin == 0 -> {
                when {
                    frontBitmap == null && rearBitmap == null -> finish()
                    else -> onBackPressed()
                }
            }
            else -> {
                // The stored bytes are decoded again on each back press, so they can be compared
                // with the current bitmaps.
                val pFile = insurance?.imgFrontal?.let { frontBytes ->
                    AppUtils.bytesToBitmap(frontBytes)
                }

                val rFile = insurance?.imgTrasera?.let { backBytes ->
                    AppUtils.bytesToBitmap(backBytes)
                }

                if(pFile != null && rFile != null) {
                    when {
                        // sameAs is true only for the same size, config and pixels. A recaptured
                        // photo, or a null current bitmap, leads to onBackPressed.
                        pFile.sameAs(frontBitmap) && rFile.sameAs(rearBitmap) -> finish()
                        else -> onBackPressed()
                    }
                } else onBackPressed()
            }
        }
    }

    private fun checkCameraPermission() {
        when {
            // When the permission is missing, the grant arrives later in
            // onRequestPermissionsResult under cameraPermissionRequest.
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED -> {
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), cameraPermissionRequest)
                }
            }
            else -> openCamera()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The camera opens only if the first result is a grant. A denial, or an empty result from
        // a cancelled dialog, does nothing and leaves the pending flag set.
        if (requestCode == cameraPermissionRequest && grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        }
    }

    fun openCamera() {

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // A null result means no app can handle image capture, and then nothing happens.
        if(intent.resolveActivity(packageManager) != null) {

            // Reset first, so a failed createPhotoFile leaves null and skips the capture instead
            // of reusing the previous file.
            photoFile = null
            try {
                photoFile = AppUtils.createPhotoFile(this)
            } catch (ex: IOException) {
                showMessage(ex.localizedMessage ?: ex.toString())
            }

            photoFile?.let { photo ->

                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

                // getUriForFile throws if no FileProvider with this authority is declared for the
                // app.
                val photoURI = FileProvider.getUriForFile(this,
                        "com.rallavik.messenger.fileprovider", photo)

                // Every package that can handle the intent gets read and write access to the
                // content Uri, because the camera app writes the photo into this app's file.
                val resInfoList =
                        packageManager.queryIntentActivities(intent,
                                PackageManager.MATCH_DEFAULT_ONLY)
                val packageName = resInfoList.map { it.activityInfo.packageName }
                packageName.forEach {
                    grantUriPermission(it, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                if (Build.VERSION.SDK_INT < 23)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo))
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 960)
                // The result comes back to onActivityResult with imageCaptureRequest.
                startActivityForResult(intent, imageCaptureRequest)
            }
        }
    }

    /**
     * Moving focus to the field makes its error message visible; onGeneralEvent calls these three
     * helpers.
     */
    fun showExpressionError(input: TextView) {
        input.requestFocus()
        input.error = resources.getString(R.string.error_expresion)
    }

    fun showZeroError(input: TextView) {
        input.requestFocus()
        input.error = resources.getString(R.string.cero)
    }

    fun showRequiredError(input: TextView) {
        input.requestFocus()
        input.error = resources.getString(R.string.require_field)
    }

    /**
     * Validation does not run here; it runs in onGeneralEvent, and the errors are cleared first so
     * old messages don't remain.
     */
    fun save() {
        clearErrors()
        presenter.refresh()
    }

    /**
     * Called when the expedition date is in the future. Only the expedition text is cleared, so
     * the user picks that date again.
     */
    fun handleExpired() {
        AppUtils.hideKeyboard(this, insuranceCompanyInput)
        expeditionDateView.setText("")
        val message = resources.getString(R.string.data_error_expired)
        showMessage(message)
    }

    /**
     * Called when the expiry is before the expedition date or both texts match; both date texts
     * are cleared.
     */
    fun handleExpiredTime() {
        AppUtils.hideKeyboard(this, insuranceCompanyInput)
        expeditionDateView.setText("")
        expiryDateView.setText("")
        val message = resources.getString(R.string.data_error_expired_time)
        showMessage(message)
    }

    fun showPhotoRequired() {
        val message = resources.getString(R.string.image_neccesary)
        showMessage(message)
    }

    fun showMessage(msg : String) {
        val t = Toast.makeText(this,msg, Toast.LENGTH_SHORT)
        t.setGravity(Gravity.CENTER, 0, 0)
        t.show()
    }

    /**
     * Starts true; see onOptionsItemSelected for how it changes.
     */
    private var readyToSave = true

    /**
     * The saved and updated outcomes show different messages, and both close the screen.
     */
    override fun onPrimaryUpdate() {
        val message = resources.getString(R.string.document_saved)
        showMessage(message)
        finish()
    }

    override fun onFinalEvent() {
        val message = resources.getString(R.string.document_update)
        showMessage(message)
        finish()
    }

    /**
     * The duplicate outcomes keep the screen open and allow another save.
     */
    override fun onSecondaryEvent() {
        readyToSave = true
        val message = resources.getString(R.string.error_duplicate)
        showMessage(message)
    }

    override fun onIdleEvent() {
        readyToSave = true
        val message = resources.getString(R.string.error_duplicate)
        showMessage(message)
    }

    /**
     * Looks up the record by the id passed to Launcher.open. A null result leaves the fields as
     * they are and insurance null.
     */
    override fun onFirstEvent() {
        val uuid = intent?.extras?.getString("carInsuranceID")
        insurance = AppDatabase.carInsuranceDao.findById(uuid)
        insurance?.let { fillFields(it) }
    }

    /**
     * Text fields and both bitmaps are filled. The image views show null when the stored bytes are
     * absent or don't decode.
     */
    private fun fillFields(a : CarInsuranceDocument) {
        policyNumberInput.setText(a.numPoliza)
        insuranceCompanyInput.setText(a.insuranceCompany)
        nameInput.setText(a.nameInsure)
        carModelInput.setText(a.carModel)
        carYearInput.setText(a.carYear)
        expeditionDateView.text = a.expeditionDate
        expiryDateView.text = a.expirationDate
        frontBitmap = a.imgFrontal?.let { bytes ->
            AppUtils.bytesToBitmap(bytes)
        }
        rearBitmap = a.imgTrasera?.let { bytes ->
            AppUtils.bytesToBitmap(bytes)
        }
        frontImage.setImageBitmap(frontBitmap)
        rearImage.setImageBitmap(rearBitmap)
    }


    /**
     * Both dates start at construction time and are used only for validation; the text shown in
     * the date views is what gets saved.
     */
    var expeditionDate = Date()
    var expiryDate = Date()

    /**
     * origin starts at 0 and is overwritten in onCreate.
     */
    private var origin: Int? = 0

    // type 0 stores the expedition date, type 1 the expiry date
    private fun pickDate(view: TextView, type: Int) {
        AppUtils.showDateTimePicker(this, false, object: InputValidator.DateCallback {
            override fun onDateSelected(date: Date) {
                // Uses the default locale: abbreviated weekday, abbreviated month, two-digit day
                // and year. WordUtils.capitalize uppercases the first letter of each word.
                val sdf = SimpleDateFormat("EE, MMM dd, yyyy")
                when(type) {
                    0 -> {
                        expeditionDate = date
                        view.text = org.apache.commons.lang3.text.WordUtils.capitalize(sdf.format(date))
                    }
                    1 -> {
                        expiryDate = date
                        view.text = org.apache.commons.lang3.text.WordUtils.capitalize(sdf.format(date))
                    }
                    else -> view.text = org.apache.commons.lang3.text.WordUtils.capitalize(sdf.format(date))
                }
            }
        })
    }

    // validates the fields in order and reports only the first failure
    override fun onGeneralEvent() {
        // Local copies let the null checks below smart-cast them to non-null for saveWithImages.
        val front = frontBitmap
        val rear = rearBitmap
        when {
            // Checks run in this order, and the first one that matches is the only error shown.
            InputValidator.isEmpty(insuranceCompanyInput.text.toString()) -> showRequiredError(insuranceCompanyInput)
            InputValidator.isEmpty(policyNumberInput.text.toString()) -> showRequiredError(policyNumberInput)
            InputValidator.isZero(policyNumberInput.text.toString()) -> showZeroError(policyNumberInput)
            !InputValidator.isValidName(policyNumberInput.text.toString()) -> showExpressionError(policyNumberInput)

            InputValidator.isEmpty(nameInput.text.toString()) -> showRequiredError(nameInput)
            InputValidator.isZero(nameInput.text.toString()) -> showZeroError(nameInput)

            InputValidator.isEmpty(carModelInput.text.toString()) -> showRequiredError(carModelInput)

            InputValidator.isEmpty(carYearInput.text.toString()) -> showRequiredError(carYearInput)
            !InputValidator.isNumeric(carYearInput.text.toString()) -> showExpressionError(carYearInput)
            InputValidator.isZero(carYearInput.text.toString()) -> showZeroError(carYearInput)

            // An expedition date after the current moment counts as expired.
            expeditionDate.after(Date()) -> handleExpired()
            expiryDate.before(expeditionDate) -> handleExpiredTime()

            // If no date was picked, both texts are empty and equal, so this branch calls
            // handleExpiredTime.
            expeditionDateView.text.toString().trim() == expiryDateView.text.toString().trim() -> handleExpiredTime()

            front == null -> showPhotoRequired()
            rear == null -> showPhotoRequired()

            else -> saveWithImages(front, rear)
        }
    }

    /**
     * readyToSave is cleared first so that aceptar cannot start a second save until a duplicate
     * callback sets it again.
     */
    fun saveWithImages(bmFront: Bitmap, bmRear: Bitmap) {
            readyToSave = false

        val policyNumber = policyNumberInput.text.toString().trim()
        val insuranceCompany = insuranceCompanyInput.text.toString().trim()
        val name = nameInput.text.toString().trim()
        val type = carModelInput.text.toString().trim()
        val dobValue = carYearInput.text.toString().trim()
        val passportExpedition = expeditionDateView.text.toString().trim()
        val passportExpiry = expiryDateView.text.toString().trim()

        val front = AppUtils.bitmapToBytes(bmFront)
        val rear = AppUtils.bitmapToBytes(bmRear)

        // Two separate calls, so createdAt and modified can differ slightly.
        val createdAt = AppUtils.now()
        val modified = AppUtils.now()

        // The new record gets an empty uuid, and the stored record's uuid is passed separately.
        // When insurance is null, toString yields the text "null".
        val newInsurance = CarInsuranceDocument("", policyNumber,
                insuranceCompany, name, type, dobValue, passportExpedition, passportExpiry, front, rear, createdAt, modified)

        // With a null origin no action is applied and readyToSave stays false.
        origin?.let { origin ->
            presenter.applyAction(newInsurance,insurance?.uuid.toString(), origin)
        }
    }

    /**
     * The two extras use the keys that onCreate and onFirstEvent read back.
     */
    companion object Launcher {
        fun open(context: Context, nature : Int, documentUuid : String) {
            val intent = Intent(context, CarInsuranceActivity::class.java)
            intent.putExtra("origencarInsurance", nature)
            intent.putExtra("carInsuranceID", documentUuid)
            context.startActivity(intent)
        }
    }
}

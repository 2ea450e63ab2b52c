/*
 * Runs a form for creating or editing a health insurance record: five text inputs, two date fields
 * filled from a picker, and front and rear photos taken with the camera. Work flows through the
 * DocumentActionHandler presenter. onResume registers this activity with it and sends it the
 * option from the intent, and onPause clears it. The DocumentCallback methods implemented here
 * load the stored record, validate and submit the form, and report success or a duplicate. Photo
 * capture runs from a click handler through the permission check and camera intent to
 * onActivityResult, where the two waiting flags decide which side the new photo fills.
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.rallavik.documents.database.AppDatabase
import com.rallavik.documents.model.HealthInsuranceDocument
import com.rallavik.documents.presenter.DocumentActionHandler
import com.rallavik.documents.util.AppUtils
import com.rallavik.documents.util.InputValidator
import com.rallavik.documents.view.DocumentCallback
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class HealthInsuranceActivity : DocumentsBaseActivity(), DocumentCallback {


    /**
     * Writes the extras under the same keys that onCreate and onFirstEvent read back, so renaming
     * a key on only one side leaves the option at its default or the record unloaded.
     */
    companion object Starter {
        fun open(context: Context, option: Int, documentUuid: String) {
            val i = Intent(context, HealthInsuranceActivity::class.java)
            i.putExtra("origenhealtInsurance", option)
            i.putExtra("healtInsuranceID", documentUuid)
            context.startActivity(i)
        }
    }


    private lateinit var imgFrontView: ImageView
    private lateinit var imgRearView: ImageView

    /**
     * Bundle.getInt returns 0 for a missing key, so this is null only when the intent carries no
     * extras at all; option 0 is the path that compares only captured photos on exit.
     */
    private var selectedOption: Int? = 0
    private var document: HealthInsuranceDocument? = null
    private var photoFile: File? = null

    /**
     * Holds the date picked in the expiration field (option 1 in onDateSelected). It starts as the
     * activity's construction time and fillForm never sets it from a loaded record.
     */
    var minDate: Date = Date()

    /**
     * Exactly one of these two flags is set by each image click, and onActivityResult clears it
     * after filling that side, so one capture fills one slot.
     */
    private var isWaitingForFrontImages = false
    private var isWaitingForRearImages = false

    /**
     * Current front and rear photos, either decoded from the stored record by fillForm or from a
     * new capture; onGeneralEvent requires both before submitting.
     */
    private var frontBitmap: Bitmap? = null
    private var rearBitmap: Bitmap? = null



    /**
     * Holds the date picked in the expedition field (option 0 in onDateSelected), with the same
     * construction-time default as minDate.
     */
    var maxDate: Date = Date()

    private lateinit var expeditionDate: TextView
    private lateinit var expiratioDate: TextView

    private lateinit var insuranceCompanyView: EditText
    private lateinit var policeNumberView: EditText
    private lateinit var insuredNameView: EditText
    private lateinit var familyNumberView: EditText
    private lateinit var insuranceTypeView: EditText




    private lateinit var textWatcher: TextWatcher
    /**
     * Recomputed by the text watcher after every edit; it is true while any of the seven fields
     * holds text, not only when text was changed by the user.
     */
    var hasAnyInputChanges = false

    /**
     * Cleared by submitDocument and set again only by the duplicate callbacks, so a second tap on
     * accept does nothing while a save is pending.
     */
    private var isAvailable = true


    /**
     * Built on first use with its no-argument constructor; the callback registration happens in
     * onResume, not here.
     */
    private val presenter: DocumentActionHandler by lazy(::DocumentActionHandler)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_seg_medico)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        //Setup
        supportActionBar?.let { actionBar -> AppUtils.setupActionBar(actionBar, resources.getString(R.string.medico_insurance)) }
        AppUtils.setupStatusBar(this)


        expeditionDate = findViewById(R.id.txtFexpedicion)
        // Option 0 routes the picked date into maxDate and option 1 into minDate, which the date
        // checks in onGeneralEvent rely on.
        expeditionDate.setOnClickListener { onDateSelected(expeditionDate, 0) }

        expiratioDate = findViewById(R.id.txtFcaducidad)
        expiratioDate.setOnClickListener { onDateSelected(expiratioDate, 1) }

        imgFrontView = findViewById(R.id.img_pasaporte_front)
        imgFrontView.setOnClickListener {
            isWaitingForFrontImages = true
            isWaitingForRearImages = false
            checkCameraPermission()
        }

        imgRearView = findViewById(R.id.img_pasaporte_rear)
        imgRearView.setOnClickListener {
            isWaitingForRearImages = true
            isWaitingForFrontImages = false
            checkCameraPermission()
        }

        insuranceCompanyView = findViewById(R.id.input_insurancecompany)
        policeNumberView = findViewById(R.id.input_numpoliza)

        insuredNameView = findViewById(R.id.input_nameinsure)


        familyNumberView = findViewById(R.id.input_familynumber)
        insuranceTypeView = findViewById(R.id.input_typeInsurance)



        // Read before onResume runs, because onResume passes this value to presenter.onCommand.
        selectedOption = intent?.extras?.getInt("origenhealtInsurance")


        textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The flag stays true while any of the fields still holds text.
                hasAnyInputChanges = listOf<TextView>(insuranceCompanyView, policeNumberView, insuredNameView, familyNumberView, expeditionDate, expiratioDate, insuranceTypeView).any { it.text.isNotEmpty() }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }


        // Attached after the watcher exists, since attachTextWatchers uses the lateinit
        // textWatcher and would throw if called earlier.
        attachTextWatchers()

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.meeting, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // With any text present the exit goes through onBackPressed; only a fully empty form
            // can close directly with finish.
            android.R.id.home -> when (hasAnyInputChanges) {
                true -> onBackPressed()
                false -> { // if there is info in the view and it doesnt change should close the activity
                    when (selectedOption) {

                        // With option 0 there is no stored record to compare, so the screen closes
                        // directly only when no photo has been captured yet.
                        0 -> {
                            when (frontBitmap == null && rearBitmap == null) {
                                true -> finish()
                                false -> onBackPressed()
                            }
                        }
                        else -> {
                            val dbImageFront = document?.imgFrontal?.let { AppUtils.bytesToBitmap(it) }
                            val dbImageRear = document?.imgTrasera?.let { AppUtils.bytesToBitmap(it) }

                            // If either stored image is null, it goes through onBackPressed.
                            if (dbImageFront != null && dbImageRear != null) {
                                // Bitmap.sameAs returns false for a null argument, so a missing
                                // current photo counts as changed and goes through onBackPressed.
                                val notDifferentFront = dbImageFront.sameAs(frontBitmap)
                                val notDifferentRear = dbImageRear.sameAs(rearBitmap)
                                when (notDifferentFront && notDifferentRear) {
                                    true -> finish()
                                    false -> onBackPressed()
                                }
                            } else onBackPressed()

                        }
                    }

                }

            }
            R.id.aceptar -> {
                // Ignored while a submission is pending, see isAvailable.
                if (isAvailable) saveDocument()

            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume: the presenter holds this activity only while it is in the
        // foreground.
        presenter.clear()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the camera, so the option command is
        // issued again each time.
        presenter.setValue(this)
        selectedOption?.let { presenter.onCommand(it) }

    }

    private fun attachTextWatchers() {
        insuranceCompanyView.addTextChangedListener(textWatcher)
        policeNumberView.addTextChangedListener(textWatcher)
        insuredNameView.addTextChangedListener(textWatcher)
        familyNumberView.addTextChangedListener(textWatcher)
        expeditionDate.addTextChangedListener(textWatcher)
        expiratioDate.addTextChangedListener(textWatcher)
        insuranceTypeView.addTextChangedListener(textWatcher)
    }

    /**
     * Clears old error marks and focus before a new validation pass, so only the error that
     * onGeneralEvent sets is shown.
     */
    private fun updateInputsFocus() {
        insuranceCompanyView.error = null
        policeNumberView.error = null
        insuredNameView.error = null
        familyNumberView.error = null
        insuranceTypeView.error = null
        expeditionDate.error = null
        expiratioDate.error = null

        insuranceCompanyView.clearFocus()
        policeNumberView.clearFocus()
        insuredNameView.clearFocus()
        familyNumberView.clearFocus()
        insuranceTypeView.clearFocus()
        expeditionDate.clearFocus()
        expiratioDate.clearFocus()

    }

    override fun onPrimaryUpdate() {
        showToast(resources.getString(R.string.document_saved))


        finish()
    }

    /**
     * Re-enables saving after a rejected submission so the user can correct the form and try
     * again.
     */
    override fun onSecondaryEvent() {
        isAvailable = true
        showToast(resources.getString(R.string.error_duplicate))
    }

    override fun onIdleEvent() {
        isAvailable = true
        showToast(resources.getString(R.string.error_duplicate))
    }

    /**
     * Loads the document whose id was passed in the intent and fills the form with it.
     */
    override fun onFirstEvent() {
        // A missing record leaves document null and the form empty; later comparisons and the uuid
        // passed on submit then see null.
        document = AppDatabase.healthInsuranceDao.findById(intent?.extras?.getString("healtInsuranceID"))
        document?.let { fillForm(it) }
    }

    override fun onFinalEvent() {
        showToast(resources.getString(R.string.document_update))
        finish()
    }

    /**
     * Branches are tested in order and only the first match acts, so each save attempt reports at
     * most one problem. For example, with the company and the policy number both empty, only the
     * company field gets the required error.
     */
    override fun onGeneralEvent() {
        val bmFrontImage = frontBitmap
        val bmRearImage = rearBitmap

        when {
            InputValidator.isEmpty(insuranceCompanyView.text.toString()) -> showRequiredError(insuranceCompanyView)
            InputValidator.isZero(policeNumberView.text.toString()) -> showZeroError(policeNumberView)
            !InputValidator.isLettersOnly(insuranceCompanyView.text.toString()) -> showExpressionError(insuranceCompanyView)
            !InputValidator.isValidName(policeNumberView.text.toString()) ->  showExpressionError(policeNumberView)
            !InputValidator.isLettersOnly(insuredNameView.text.toString()) -> showExpressionError(insuredNameView)
            !InputValidator.isNumeric(familyNumberView.text.toString()) -> showExpressionError(familyNumberView)
            !InputValidator.isLettersOnly(insuranceTypeView.text.toString()) -> showExpressionError(insuranceTypeView)
            InputValidator.isEmpty(policeNumberView.text.toString()) -> showRequiredError(policeNumberView)
            InputValidator.isEmpty(insuredNameView.text.toString()) -> showRequiredError(insuredNameView)
            InputValidator.isEmpty(familyNumberView.text.toString()) -> showRequiredError(familyNumberView)
            InputValidator.isEmpty(insuranceTypeView.text.toString()) -> showRequiredError(insuranceTypeView)


            // maxDate holds the expedition date, so an expedition date later than now is rejected
            // and that field is cleared.
            this.maxDate.after(Date()) -> showExpiredError()
            // minDate holds the expiration date, so an expiration earlier than the expedition date
            // is rejected and both fields are cleared.
            this.minDate.before(maxDate) -> showExpiredTimeError()
            // Identical displayed text for both dates is rejected the same way, covering a pick of
            // the same day.
            expeditionDate.text.toString().trim() == expiratioDate.text.toString().trim() -> showExpiredTimeError()
            bmFrontImage == null -> showImageRequiredError()
            bmRearImage == null -> showImageRequiredError()
            else -> submitDocument(bmFrontImage, bmRearImage)
        }
    }


    private fun onDateSelected(view: TextView, option: Int ) {
        AppUtils.showDateTimePicker(this, false, object : InputValidator.DateCallback {
            override fun onDateSelected(date: Date) {

                // The formatted text is passed through WordUtils.capitalize, which upper-cases the
                // first letter of each word before it is shown.
                val simpleDateFormat: SimpleDateFormat = SimpleDateFormat("EE, MMM dd, yyyy")

                when (option) {
                    1 -> {
                        minDate = date
                        view.text = org.apache.commons.lang3.text.WordUtils.capitalize(simpleDateFormat.format(date))

                    }
                    0 -> {
                        maxDate = date
                        view.text = org.apache.commons.lang3.text.WordUtils.capitalize(simpleDateFormat.format(date))
                    }
                    else -> view.text = org.apache.commons.lang3.text.WordUtils.capitalize(simpleDateFormat.format(date))
                }
            }
        })
    }

    /**
     * Request codes that tie the permission callback and the camera result back to this screen;
     * both handlers ignore other codes.
     */
    private val cameraPermissionRequestCode = 16
    private val imageCaptureRequestCode = 1


    fun launchCamera() {

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // When no app can handle the capture intent, resolveActivity returns null and the click
        // does nothing, with no message.
        takePictureIntent.resolveActivity(packageManager)?.let {

            // Create the File where the photo should go
            photoFile = null
            try {

                photoFile = AppUtils.createPhotoFile(this)

            } catch (ex: IOException) {// Error occurred while creating the File
                // On failure photoFile stays null, so the block below is skipped and no camera is
                // launched.
                showToast(ex.localizedMessage ?: ex.toString())
            }

            photoFile?.let { file ->

                takePictureIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

                // The authority must match a FileProvider declared in the app manifest, or
                // getUriForFile throws IllegalArgumentException.
                val photoURI = FileProvider.getUriForFile(this, "com.rallavik.messenger.fileprovider", file)

                // To grant READ and WRITE permission to the camera apps
                val resInfoList = packageManager.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY)
                // Grants read and write access on the photo URI to every activity that can answer
                // the intent, so whichever camera app the user picks can write the file.
                resInfoList.forEach { info ->
                    val packageName = info.activityInfo.packageName
                    grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file))

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

                takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (60 * 16))


                startActivityForResult(takePictureIntent, imageCaptureRequestCode)

            }

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed capture is ignored; the waiting flag stays set until the next
        // image click overwrites it.
        if (requestCode == imageCaptureRequestCode && resultCode == RESULT_OK) {

            photoFile?.let {
                val photo = AppUtils.compressPhoto(this, it)
                if (photo != null) {

                    if (isWaitingForFrontImages) {
                        AppUtils.loadPhoto(photo, imgFrontView, this)
                        // The bitmap is decoded from the compressed file, so it is the compressed
                        // image that is saved and later compared with sameAs.
                        this.frontBitmap = BitmapFactory.decodeFile(photo.absolutePath)
                        isWaitingForFrontImages = false
                        // Delete the captured file and its .jpg variant
                        val jpgFile = File(it.canonicalPath.replace(".jpeg", ".jpg"))
                        AppUtils.secureDelete(it)
                        AppUtils.secureDelete(jpgFile)
                    }

                    // Tested after the front block, but only one flag is ever set per capture, so
                    // at most one side is filled.
                    if (isWaitingForRearImages) {
                        AppUtils.loadPhoto(photo, imgRearView, this)
                        this.rearBitmap = BitmapFactory.decodeFile(photo.absolutePath)
                        isWaitingForRearImages = false
                        // For example, a capture at ".../photo.jpeg" also removes ".../photo.jpg";
                        // a path with no ".jpeg" text maps to the same file.
                        val jpgFile = File(it.canonicalPath.replace(".jpeg", ".jpg"))
                        AppUtils.secureDelete(it)
                        AppUtils.secureDelete(jpgFile)
                    }
                }
            }

        }
    }

    private fun checkCameraPermission() {
        val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)

        if (permission != PackageManager.PERMISSION_GRANTED) {

            // Runtime requests exist only from API 23; below that a missing permission makes the
            // click do nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), cameraPermissionRequestCode)
            }

        } else launchCamera()

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denied or empty result does nothing, and the user must tap the image again to retry.
        if (requestCode == cameraPermissionRequestCode && grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) launchCamera()
    }

    fun showExpiredError() {

        AppUtils.hideKeyboard(this, this.policeNumberView)
        // Clears the expedition text but leaves maxDate at the rejected value until a new date is
        // picked.
        this.expeditionDate.text = ""

        showToast(resources.getString(R.string.data_error_expired))
    }
    fun showRequiredError(input: TextView) {
        input.requestFocus()
        input.error = resources.getString(R.string.require_field)
    }

    fun showExpiredTimeError() {

        AppUtils.hideKeyboard(this, this.policeNumberView)

        this.expeditionDate.text = ""
        // Clears both date texts; minDate and maxDate keep their old values until new picks.
        this.expiratioDate.text = ""

        showToast(resources.getString(R.string.data_error_expired_time))
    }

    fun showImageRequiredError() {
        showToast(resources.getString(R.string.image_neccesary))
    }

    fun showExpressionError(input: TextView) {
        input.requestFocus()
        input.error = resources.getString(R.string.error_expresion)
    }
    fun showZeroError(input: TextView) {
        input.requestFocus()
        input.error = resources.getString(R.string.cero)
    }

    /**
     * Shows the message centred on screen rather than at the default position.
     */
    fun showToast(msg: String) {
        val toast = Toast.makeText(this@HealthInsuranceActivity, msg, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    fun saveDocument() {
        // presenter.refresh() is the step that leads on to validation; errors are reset first so
        // no stale marks remain.
        updateInputsFocus()
        presenter.refresh()

    }

    fun submitDocument(bmFrontImage: Bitmap, bmRearImage: Bitmap) {

        // Cleared before the presenter is asked to act, so onSecondaryEvent or onIdleEvent must
        // run to allow another save.
        isAvailable = false

        val policeNumber = policeNumberView.text.toString().trim()
        val insuranceCompany = insuranceCompanyView.text.toString().trim()
        val insuredName = insuredNameView.text.toString().trim()
        val expeditionDate : String = this.expeditionDate.text.toString().trim()
        val expiratioDate = this.expiratioDate.text.toString().trim()

        val familyNumber = familyNumberView.text.toString().trim()
        val insuranceTypeNumber = insuranceTypeView.text.toString().trim()

        val frontImage = AppUtils.bitmapToBytes(bmFrontImage)
        val rearImage = AppUtils.bitmapToBytes(bmRearImage)

        // Both timestamps come from two separate now() calls, so on a new record they may differ
        // slightly.
        val createdAt : Long = AppUtils.now()
        val updateAt : Long = AppUtils.now()

        // The record is built with an empty uuid; the identity of the record being edited is
        // passed separately to applyAction.
        val document = HealthInsuranceDocument("", policeNumber, insuranceCompany, insuredName, expeditionDate, expiratioDate, familyNumber, insuranceTypeNumber, frontImage, rearImage, createdAt, updateAt)

        selectedOption?.let {
            // When no record was loaded, document is null and Kotlin's toString on null yields the
            // text "null" as the uuid.
            presenter.applyAction(document, uuid = this.document?.uuid.toString(), action = it)
        }
    }

    /**
     * Each setText fires the text watcher, so after filling hasAnyInputChanges is true whenever
     * any stored field has text.
     */
    private fun fillForm(document: HealthInsuranceDocument) {
        this.insuranceCompanyView.setText(document.insuranceCompany)
        this.policeNumberView.setText(document.numPoliza)
        this.insuredNameView.setText(document.nameInsure)

        this.expeditionDate.text = document.expeditionDate
        this.expiratioDate.text = document.expirationDate

        this.familyNumberView.setText(document.familyNumber)
        this.insuranceTypeView.setText(document.typeInsurance)

        // Any exception while decoding is swallowed: a bitmap already decoded is kept and the
        // remaining ones stay unset, so the form may then demand new photos on save.
        try {
            this.frontBitmap = document.imgFrontal?.let { AppUtils.bytesToBitmap(it) }
            this.rearBitmap = document.imgTrasera?.let { AppUtils.bytesToBitmap(it) }

            this.imgFrontView.setImageBitmap(frontBitmap)
            this.imgRearView.setImageBitmap(rearBitmap)

        } catch (e: Exception) {

        }
    }

}

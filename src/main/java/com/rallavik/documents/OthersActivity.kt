/*
 * A form screen for entering or editing one other-document record: description, URL, phone,
 * expedition and expiration dates, and one front photo. onCreate binds the views and reads the
 * origin extra. onResume registers the activity with the DocumentActionHandler and sends it the
 * origin; onPause clears it. The DocumentCallback overrides load a stored record, validate the
 * form, save it or report the outcome. The photo path runs from an image tap through the
 * permission check, openCamera and onActivityResult, which leaves the decoded image in frontBitmap
 * for validation and saving.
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
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.rallavik.documents.database.AppDatabase
import com.rallavik.documents.model.OtherDocument
import com.rallavik.documents.presenter.DocumentActionHandler
import com.rallavik.documents.util.AppUtils
import com.rallavik.documents.util.InputValidator
import com.rallavik.documents.view.DocumentCallback
import java.io.File
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class OthersActivity : DocumentsBaseActivity(), DocumentCallback {

    /**
     * Created on first use and kept for the activity's lifetime; onPause only clears it and
     * onResume registers the activity again.
     */
    private val presenter by lazy { DocumentActionHandler() }

    private lateinit var descriptionEditText: EditText
    private lateinit var urlEditText: EditText
    private lateinit var phoneEditText: EditText
    private lateinit var frontImageView: ImageView
    /**
     * Set from stored bytes in populateFields or from a camera photo; null blocks saving in
     * onGeneralEvent and decides between finish and onBackPressed in handleBack.
     */
    private var frontBitmap: Bitmap? = null
    /**
     * File the camera app writes into; onActivityResult compresses it and then deletes it.
     */
    private var photoFile: File? = null
    /**
     * Set by an image tap; onActivityResult applies a photo only while this is true, then clears
     * it.
     */
    private var awaitingPhoto = false
    // True while the accept button may save: a save clears it, a refused save sets it again.
    private var duplicate = true
    /**
     * Recomputed by the shared text watcher on every edit, and can also be set from outside
     * through setDirty.
     */
    private var dirty = false
    private lateinit var textWatcher: TextWatcher
    private lateinit var expeditionDateTextView: TextView
    private lateinit var expirationDateTextView: TextView
    /**
     * Must equal the code checked in onRequestPermissionsResult, or a granted permission never
     * opens the camera.
     */
    private val cameraRequestCode = 16
    private var document: OtherDocument? = null
    /**
     * Both dates start at construction time and are replaced by the picker or by parsing stored
     * text; only these Date values feed the same-day check, not the displayed text.
     */
    private var expirationDate = Date()
    private var expeditionDate = Date()
    private var pickedDate: Date? = null
    /**
     * Matched in onActivityResult to recognise the camera result.
     */
    private val pictureRequestCode = 1
    /**
     * getInt returns 0 when the key is absent, so this is null only when the intent has no extras
     * at all, and then applyAction and onCommand are skipped.
     */
    private var origin: Int? = 0

    override fun onFirstEvent() {
        val factId = intent?.extras?.getString("factId")
        // toString turns a missing id into the text "null", which is still passed to findById; if
        // nothing is found, document stays null and the form stays empty.
        document = AppDatabase.othersDao.findById(factId.toString())
        document?.let { populateFields(it) }
    }

    override fun onGeneralEvent() {
        val bmFront = frontBitmap
        // The first failing check wins, so each submit shows at most one problem, in this order:
        // description, URL, phone, image, the two dates, then same day.
        when {
            InputValidator.isEmpty(descriptionEditText.text.toString()) -> {
                requireField(descriptionEditText)
            }
            InputValidator.isEmpty(urlEditText.text.toString()) -> {
                requireField(urlEditText)
            }
            InputValidator.isEmpty(phoneEditText.text.toString()) -> {
                requireField(phoneEditText)
            }
            bmFront == null -> {
                showImageRequired()
            }
            // An empty expedition date is reported as a required field.
            InputValidator.isEmpty(expeditionDateTextView.text.toString()) -> {
                requireField(expeditionDateTextView)
            }
            InputValidator.isEmpty(expirationDateTextView.text.toString()) -> {
                requireField(expirationDateTextView)
            }
            // Expedition and expiration on the same day count as an expired document
            org.apache.commons.lang3.time.DateUtils.isSameDay(expeditionDate, expirationDate) -> {
                onDocumentExpired()
            }

            else -> saveDocument(bmFront)
        }
    }

    override fun onIdleEvent() {
        duplicate = true
        showToast(resources.getString(R.string.error_duplicate))
    }

    /**
     * Clearing duplicate makes further accept taps do nothing until onIdleEvent or
     * onSecondaryEvent sets it again. Both timestamps come from now, even when an existing record
     * is edited. With no loaded document, document?.uuid.toString() passes the text "null" as the
     * id.
     */
    fun saveDocument(bmFront: Bitmap) {
        duplicate = false
        val description = descriptionEditText.text.toString().trim()
        val url = urlEditText.text.toString().trim()
        val phone = phoneEditText.text.toString().trim()
        val expedition = expeditionDateTextView.text.toString().trim()
        val expiration = expirationDateTextView.text.toString().trim()
        val passportImage = AppUtils.bitmapToBytes(bmFront)
        val createdAt = AppUtils.now()
        val updatedAt = AppUtils.now()
        val entity = OtherDocument(
            "",
            description,
            url,
            phone,
            expedition,
            expiration,
            passportImage,
            createdAt,
            updatedAt,
            false
        )
        origin?.let { presenter.applyAction(entity, document?.uuid.toString(), it) }
    }

    /**
     * Behaves the same as onIdleEvent: it shows the duplicate error and lets the accept button
     * save again.
     */
    override fun onSecondaryEvent() {
        duplicate = true
        showToast(resources.getString(R.string.error_duplicate))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == pictureRequestCode && resultCode == Activity.RESULT_OK) {
            // Nothing happens if the compressed file is null or no tap is pending, and then the
            // camera file is left in place.
            photoFile?.let { photo ->
                val compressed = AppUtils.compressPhoto(this, photo)
                if (compressed != null && awaitingPhoto) {
                    AppUtils.loadPhoto(compressed, frontImageView, this)
                    frontBitmap = BitmapFactory.decodeFile(compressed.absolutePath)
                    awaitingPhoto = false
                    // Besides the camera file, it removes the same path with ".jpeg" changed to
                    // ".jpg"; for example ".../IMG_1.jpeg" also deletes ".../IMG_1.jpg".
                    val path = photo.canonicalPath.replace(".jpeg", ".jpg")
                    val extra = File(path)
                    AppUtils.secureDelete(photo)
                    AppUtils.secureDelete(extra)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otros)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.let {
            AppUtils.setupActionBar(it, intent.getStringExtra("title") ?: "")
        }
        frontImageView = findViewById(R.id.img_pasaporte_front)
        // awaitingPhoto is set before the permission check, so a photo taken after a granted
        // request is still accepted.
        frontImageView.setOnClickListener {
            awaitingPhoto = true
            checkCameraPermission()
        }
        descriptionEditText = findViewById(R.id.descripcion)
        urlEditText = findViewById(R.id.url)
        phoneEditText = findViewById(R.id.telefono)
        expeditionDateTextView = findViewById(R.id.txtFexpedicion)
        expirationDateTextView = findViewById(R.id.txtFcaducidad)
        // Target 0 stores the pick in expeditionDate and 1 in expirationDate; isSameDay later
        // compares these fields.
        expeditionDateTextView.setOnClickListener { showDatePicker(expeditionDateTextView, 0) }
        expirationDateTextView.setOnClickListener { showDatePicker(expirationDateTextView, 1) }
        origin = intent?.extras?.getInt("origenOtros")

        // One watcher instance serves all five fields, so any edit re-checks every field.
        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // dirty stays true while any watched field still holds text.
                dirty = listOf<TextView>(descriptionEditText, urlEditText, expeditionDateTextView, expirationDateTextView,
                    phoneEditText).any { it.text.isNotEmpty() }
            }
        }
        addTextWatchers()
    }

    private fun addTextWatchers() {
        descriptionEditText.addTextChangedListener(textWatcher)
        urlEditText.addTextChangedListener(textWatcher)
        expeditionDateTextView.addTextChangedListener(textWatcher)
        expirationDateTextView.addTextChangedListener(textWatcher)
        phoneEditText.addTextChangedListener(textWatcher)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.meeting, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> handleBack()
            R.id.aceptar -> {
                // Saving goes ahead only when duplicate is true: it starts true, onIdleEvent and
                // onSecondaryEvent set it again, and saveDocument clears it.
                if (duplicate) {
                    submit()
                }
            }
        }
        // The base class still handles the item after this branch runs.
        return super.onOptionsItemSelected(item)
    }

    /**
     * A dirty form always goes through onBackPressed. Otherwise origin 0 finishes at once only
     * when no image was taken; other origins finish only when the current image matches the stored
     * one.
     */
    private fun handleBack() {
        if (dirty) {
            onBackPressed()
        } else {
            when (origin) {
                0 -> {
                    if (frontBitmap == null) {
                        finish()
                    } else {
                        onBackPressed()
                    }
                }
                else -> {
                    // If no document or stored image is present, it goes through onBackPressed.
                    document?.imgFrontal?.let { bitmapBytes ->
                        val bitmap = AppUtils.bytesToBitmap(bitmapBytes)
                        // Bitmap.sameAs(null) returns false, so a missing current image counts as
                        // changed and goes to onBackPressed.
                        if (!bitmap.sameAs(frontBitmap)) {
                            onBackPressed()
                        } else {
                            finish()
                        }
                    } ?: onBackPressed()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with setValue in onResume, so the handler holds the activity only while it is in
        // the foreground.
        presenter.clear()
    }

    override fun onResume() {
        super.onResume()
        presenter.setValue(this)
        // Sent on every resume, including the return from the camera app.
        origin?.let { presenter.onCommand(it) }
    }

    /**
     * The only way for outside code to change dirty; the watcher recomputes it on the next edit.
     */
    fun setDirty(value: Boolean) {
        dirty = value
    }

    /**
     * Runs only when some app can handle the capture intent. photoFile is reset first, so if
     * creation throws, the message is shown and no camera is launched.
     */
    fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null) {
            photoFile = null
            try {
                photoFile = AppUtils.createPhotoFile(this)
            } catch (e: IOException) {
                showToast(e.localizedMessage ?: e.toString())
            }
            photoFile?.let { photo ->
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                // The authority must match a FileProvider declared for the app, or getUriForFile
                // throws IllegalArgumentException.
                val uri = FileProvider.getUriForFile(this, "com.rallavik.messenger.fileprovider", photo)
                val resolvedActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                // Every package that can handle the intent gets read and write access to the
                // content URI, so whichever camera app the user picks can write the photo.
                for (resolvedActivity in resolvedActivities.map { it.activityInfo.packageName }) {
                    grantUriPermission(resolvedActivity, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo))
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 960)
                startActivityForResult(intent, pictureRequestCode)
            }
        }
    }

    fun onDocumentExpired() {
        AppUtils.hideKeyboard(this, descriptionEditText)
        // Clearing both texts makes the next submit stop at the required expedition date; the Date
        // fields keep their values until a new pick.
        expeditionDateTextView.text = ""
        expirationDateTextView.text = ""
        showToast(resources.getString(R.string.data_error_expired_time))
    }

    fun showImageRequired() {
        showToast(resources.getString(R.string.image_neccesary))
    }

    fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).apply {
            setGravity(Gravity.CENTER, 0, 0)
            show()
        }
    }

    /**
     * Reports a save and closes the screen; onFinalEvent does the same for an update.
     */
    override fun onPrimaryUpdate() {
        showToast(resources.getString(R.string.document_saved))
        finish()
    }

    fun submit() {
        clearErrors()
        // Errors are cleared first so that the next validation pass marks only the field that
        // still fails.
        presenter.refresh()
    }

    private fun checkCameraPermission() {
        val result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
        if (result != PackageManager.PERMISSION_GRANTED) {
            // Below Android M a missing permission leads to no request and no camera, so the tap
            // does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(android.Manifest.permission.CAMERA), cameraRequestCode)
            }
        } else {
            openCamera()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults can be empty when the request is interrupted, so it is checked before index
        // 0 is read.
        if (requestCode == cameraRequestCode && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        }
    }

    private fun clearErrors() {
        descriptionEditText.error = null
        urlEditText.error = null
        phoneEditText.error = null
        expirationDateTextView.error = null
        expeditionDateTextView.error = null
        descriptionEditText.clearFocus()
        urlEditText.clearFocus()
        phoneEditText.clearFocus()
        expirationDateTextView.clearFocus()
        expeditionDateTextView.clearFocus()
    }

    override fun onFinalEvent() {
        showToast(resources.getString(R.string.document_update))
        finish()
    }

    private fun showDatePicker(dateView: TextView, target: Int) {
        AppUtils.showDateTimePicker(this, false, object : InputValidator.DateCallback {
            override fun onDateSelected(result: Date) {
                // Weekday and month abbreviations, a two-digit day and a four-digit year, in the
                // default locale; populateFields parses stored text with the same pattern, so
                // picked dates read back correctly.
                val format = SimpleDateFormat("EE, MMM dd, yyyy")
                when (target) {
                    0 -> {
                        expeditionDate = result
                        // capitalize upper-cases the first letter of each word, which matters in
                        // locales whose day and month names are lower case.
                        dateView.text = org.apache.commons.lang3.text.WordUtils.capitalize(format.format(result))
                    }
                    1 -> {
                        expirationDate = result
                        dateView.text = org.apache.commons.lang3.text.WordUtils.capitalize(format.format(result))
                    }
                    else -> {
                        // Only targets 0 and 1 are passed in this activity.
                        pickedDate = result
                        dateView.text = org.apache.commons.lang3.text.WordUtils.capitalize(format.format(result))
                    }
                }
            }
        })
    }

    private fun populateFields(fact: OtherDocument) {
        descriptionEditText.setText(fact.description)
        urlEditText.setText(fact.url)
        expeditionDateTextView.setText(fact.expeditionDate)
        expirationDateTextView.setText(fact.expirationDate)
        phoneEditText.setText(fact.tel)
        // Stored bytes are decoded into the same bitmap the save and back checks use; with no
        // stored image the view is cleared.
        frontBitmap = fact.imgFrontal?.let { AppUtils.bytesToBitmap(it) }
        frontImageView.setImageBitmap(frontBitmap)

        val format = SimpleDateFormat("EE, MMM dd, yyyy")
        // parse throws ParseException if the stored text does not match this pattern; that date
        // then keeps its value.
        expirationDate = try { format.parse(fact.expirationDate) } catch (e: ParseException) { expirationDate }
        expeditionDate = try { format.parse(fact.expeditionDate) } catch (e: ParseException) { expeditionDate }
    }

    /**
     * Focus moves to the field so its error text is shown next to it.
     */
    fun requireField(input: TextView) {
        input.requestFocus()
        input.error = resources.getString(R.string.require_field)
    }

    companion object {
        /**
         * These extras are read back in onCreate ("origenOtros", "title") and onFirstEvent
         * ("factId"). The title is forwarded from the calling activity's intent; a context that is
         * not an Activity gives null, which onCreate replaces with an empty title.
         */
        fun open(context: Context, origin: Int, documentUuid: String) {
            Intent(context, OthersActivity::class.java).apply {
                putExtra("origenOtros", origin)
                putExtra("factId", documentUuid)
                putExtra("title", (context as? Activity)?.intent?.getStringExtra("title"))
                context.startActivity(this)
            }
        }
    }
}

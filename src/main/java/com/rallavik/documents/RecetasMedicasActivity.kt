/*
 * Collects a medical prescription's doctor, diagnosis, dosage, date, phone and a camera photo, and
 * hands them to a DocumentActionHandler presenter for saving. The presenter is bound to this
 * activity in onResume and given the intent's origin, then cleared in onPause. The
 * DocumentCallback overrides respond by filling the form from the database, validating and saving,
 * re-enabling saving after a duplicate, or showing a toast and closing. Tapping the image checks
 * the camera permission and launches a capture intent that writes into a temp file shared through
 * a FileProvider; onActivityResult then compresses, shows and decodes the photo. The canSave flag
 * blocks repeated saves, and hasText, kept by one shared TextWatcher, decides how the back button
 * leaves.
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
import com.rallavik.documents.model.PrescriptionDocument
import com.rallavik.documents.presenter.DocumentActionHandler
import com.rallavik.documents.util.AppUtils
import com.rallavik.documents.util.InputValidator
import com.rallavik.documents.view.DocumentCallback
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Form for a medical prescription: doctor, diagnosis, dosage, date, phone and a photo.
 * Used both to create a new prescription and to edit a stored one.
 */
class RecetasMedicasActivity : DocumentsBaseActivity(), DocumentCallback {

    private lateinit var medico: EditText

    private lateinit var diagnostico: EditText

    private lateinit var dosis: EditText

    /**
     * Date field that is set by showDatePicker when tapped rather than typed into, yet it still
     * counts toward hasText.
     */
    private lateinit var fecha: TextView

    private lateinit var telefono: EditText

    /** Prescription photo. */
    private lateinit var imgFrontal: ImageView

    /** Stored prescription loaded by its id, when there is one. */
    private var prescription: PrescriptionDocument? = null

    /** Temp file for the captured front photo. */
    private var photoFile: File? = null

    /** Watches text changes on the input fields to detect user edits. */
    private lateinit var textWatcher: TextWatcher

    /** True while any watched field is not empty. */
    private var hasText = false

    /** True when a front-photo capture is in progress. */
    private var frontPending = false

    /** Decoded front photo bitmap. */
    private var frontBitmap: Bitmap? = null

    /** Request code for the camera permission check. */
    private val permissionRequestCode = 16

    /** Request code for the camera intent result. */
    private val imageRequestCode = 1

    /** Date picked with a non-zero picker mode. */
    var pickedDate: Date = Date()

    /** Date picked with picker mode 0. */
    var documentDate: Date = Date()

    /** Origin passed by the caller; 0 means a new prescription. */
    private var origin: Int? = 0

    /** Becomes false while a save is in progress to prevent duplicate saves. */
    private var canSave = true

    /**
     * Created on first use; the same instance is rebound in every onResume and cleared in every
     * onPause.
     */
    private val presenter: DocumentActionHandler by lazy { DocumentActionHandler() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_recetas)
        this.setSupportActionBar(this.findViewById(R.id.toolbar))
        this.supportActionBar?.let { bar ->
            val t = this.intent.getStringExtra("title") ?: ""
            AppUtils.setupActionBar(bar, t)
        }
        // Tapping the photo marks a front capture as pending, and onActivityResult applies a
        // returned photo only while this flag is set.
        this.imgFrontal = this.findViewById<ImageView>(R.id.img_pasaporte_front).apply {
            setOnClickListener {
                frontPending = true
                ensureCameraPermission()
            }
        }
        this.medico = this.findViewById(R.id.medico)
        this.diagnostico = this.findViewById(R.id.diagnostico)
        this.dosis = this.findViewById(R.id.dosis)
        this.telefono = this.findViewById(R.id.telefono)
        this.fecha = this.findViewById<TextView>(R.id.fecha).apply {
            setOnClickListener { showDatePicker(fecha, 0) }
        }
        // Bundle.getInt yields 0 when the key is absent, so origin is null only when the intent
        // carries no extras at all.
        this.origin = this.intent?.extras?.getInt("origenRecetas")
        this.textWatcher = object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // hasText reflects the whole form: it stays true while any watched field holds text.
            override fun afterTextChanged(s: Editable) {
                setHasText(listOf<TextView>(medico, diagnostico, dosis, fecha, telefono).any { it.text.isNotEmpty() })
            }
        }
        // Watchers are attached once the fields exist; setText in fillForm fires them too, so
        // loading a prescription with any text sets hasText to true.
        addTextWatchers()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.meeting, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onNavigateBack()
            // While canSave is false the accept item does nothing.
            R.id.aceptar -> if (canSave) submitForm()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with setValue in onResume.
        presenter.clear()
    }

    override fun onResume() {
        super.onResume()
        presenter.setValue(this)
        // The origin is re-sent on every resume, including when returning from the camera or the
        // permission dialog.
        if (origin != null) { presenter.onCommand(origin!!) }
    }

    override fun onFirstEvent() {
        val id = intent?.extras?.getString("factId")
        // A missing factId becomes the text "null" through toString; when no row is found,
        // prescription stays null and the form stays empty.
        val loaded = AppDatabase.prescriptionDao.findById(id.toString())
        prescription = loaded
        if (prescription != null) { fillForm(prescription!!) }
    }

    override fun onGeneralEvent() {
        // The bitmap is captured once, so the same value is both checked and saved.
        val frontSnapshot = frontBitmap
        // Checks run in order doctor, diagnosis, phone, then photo, and the first failure stops
        // the save; dosage and date are not required.
        if (InputValidator.isEmpty(medico.text.toString())) { showFieldRequired(medico); return }
        if (InputValidator.isEmpty(diagnostico.text.toString())) { showFieldRequired(diagnostico); return }
        if (InputValidator.isEmpty(telefono.text.toString())) { showFieldRequired(telefono); return }
        if (frontSnapshot == null) { showImageRequired(); return }
        saveDocument(frontSnapshot)
    }

    override fun onIdleEvent() {
        // A rejected save re-enables the accept action and reports a duplicate; onSecondaryEvent
        // does the same.
        canSave = true
        showToast(resources.getString(R.string.error_duplicate))
    }

    override fun onSecondaryEvent() {
        canSave = true
        showToast(resources.getString(R.string.error_duplicate))
    }

    override fun onPrimaryUpdate() {
        // Success closes the form; onFinalEvent is the matching path with the update message.
        showToast(resources.getString(R.string.document_saved))
        finish()
    }

    override fun onFinalEvent() {
        showToast(resources.getString(R.string.document_update))
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled captures are ignored, leaving photoFile and
        // frontPending unchanged.
        if (requestCode == imageRequestCode && resultCode == Activity.RESULT_OK) {
            val p = photoFile
            if (p != null) {
                val compressed = AppUtils.compressPhoto(this, p)
                if (compressed != null && frontPending) {
                    AppUtils.loadPhoto(compressed, imgFrontal, this)
                    // This decoded bitmap, not the view's content, is what onGeneralEvent requires
                    // and onNavigateBack compares.
                    frontBitmap = BitmapFactory.decodeFile(compressed.absolutePath)
                    frontPending = false
                    // The .jpg path is derived from the .jpeg temp name, so a capture at
                    // IMG_1.jpeg also removes IMG_1.jpg.
                    val jpg = File(p.canonicalPath.replace(".jpeg", ".jpg"))
                    AppUtils.secureDelete(p)
                    AppUtils.secureDelete(jpg)
                }
            }
        }
    }

    /** Gathers all form fields and passes them to the presenter for saving. */
    fun saveDocument(bmFront: Bitmap) {
        // Cleared before anything else so further accept taps are ignored until a duplicate
        // callback sets it back.
        canSave = false
        val medicoText = medico.text.toString().trim()
        val diagnosticoText = diagnostico.text.toString().trim()
        val dosisText = dosis.text.toString().trim()
        val telefonoText = telefono.text.toString().trim()
        val fechaText = fecha.text.toString().trim()
        val image = AppUtils.bitmapToBytes(bmFront)
        // Created and updated stamps come from two separate calls, so they can differ slightly.
        val createdAt = AppUtils.now()
        val updatedAt = AppUtils.now()
        // The new document starts with an empty first field, and the stored prescription's uuid
        // goes separately to applyAction, becoming "null" through toString when nothing was
        // loaded.
        val document = PrescriptionDocument(
            "", medicoText, diagnosticoText, dosisText, telefonoText, fechaText, image, createdAt, updatedAt, false)
        if (origin != null) { presenter.applyAction(document, prescription?.uuid.toString(), origin!!) }
    }

    /**
     * Opens the date picker and writes the result, formatted as "EE, MMM dd, yyyy",
     * into [view]. A non-zero [mode] stores the date in [pickedDate], 0 in [documentDate].
     */
    private fun showDatePicker(view: TextView, mode: Int) {
        AppUtils.showDateTimePicker(
            this,
            false,
            object : InputValidator.DateCallback {
                override fun onDateSelected(result: Date) {
                    // Day and month names follow the device's default locale, and
                    // WordUtils.capitalize uppercases the first letter of each word.
                    val fmt = SimpleDateFormat("EE, MMM dd, yyyy")
                    if (mode != 0) {
                        pickedDate = result
                        view.text = org.apache.commons.lang3.text.WordUtils.capitalize(fmt.format(result))
                    } else {
                        documentDate = result
                        view.text = org.apache.commons.lang3.text.WordUtils.capitalize(fmt.format(result))
                    }
                }
            }
        )
    }

    /** Go back or finish depending on whether anything was entered or changed. */
    private fun onNavigateBack() {
        // Any text in the form goes through onBackPressed rather than finishing directly.
        if (hasText) { onBackPressed(); return }
        // With every field empty, a new prescription closes directly unless a photo has been
        // taken.
        if (origin == 0) {
            if (frontBitmap == null) { this.finish() } else { onBackPressed() }
            return
        }
        // When editing, the form closes directly only if the current photo is pixel-identical to
        // the stored one; sameAs returns false for a null current bitmap.
        val bits = prescription?.imgFrontal
        val fbit = if (bits != null) AppUtils.bytesToBitmap(bits) else null
        if (fbit != null) {
            if (fbit.sameAs(frontBitmap)) { this.finish() } else { onBackPressed() }
        } else { onBackPressed() }
    }

    /** Loads the prescription data into the form fields for editing. */
    private fun fillForm(document: PrescriptionDocument) {
        this.medico.setText(document.medico)
        this.diagnostico.setText(document.diagnostico)
        this.dosis.setText(document.dosis)
        this.fecha.setText(document.fecha)
        this.telefono.setText(document.tel)
        val bits = document.imgFrontal
        // Null image bytes leave no bitmap, so saving then requires a new photo.
        this.frontBitmap = if (bits != null) { AppUtils.bytesToBitmap(bits) } else null
        this.imgFrontal.setImageBitmap(this.frontBitmap)
    }

    private fun addTextWatchers() {
        medico.addTextChangedListener(textWatcher)
        diagnostico.addTextChangedListener(textWatcher)
        dosis.addTextChangedListener(textWatcher)
        fecha.addTextChangedListener(textWatcher)
        telefono.addTextChangedListener(textWatcher)
    }

    /**
     * Receives the form-wide result computed in the watcher.
     */
    fun setHasText(p: Boolean) { this.hasText = p }

    /**
     * Requests camera permission. If granted, opens the camera ([launchCameraIntent]).
     */
    private fun ensureCameraPermission() {
        // Below API 23 a missing permission is not requested, so the tap does nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= 23) {
                this.requestPermissions(
                    arrayOf(Manifest.permission.CAMERA), permissionRequestCode)
            }
        } else {
            launchCameraIntent()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, because CAMERA is the only permission requested.
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchCameraIntent()
        }
    }

    fun launchCameraIntent() {
        val intent = Intent("android.media.action.IMAGE_CAPTURE")
        if (intent.resolveActivity(packageManager) != null) {
            // Reset first, so if createPhotoFile fails there is no stale file and the camera is
            // not started.
            photoFile = null
            try {
                photoFile = AppUtils.createPhotoFile(this)
            } catch (ex: IOException) { showToast(ex.localizedMessage ?: ex.toString()) }
            val p = photoFile
            if (p != null) {
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                // The authority string must match the FileProvider declared for this app, or
                // getUriForFile throws.
                val uri = FileProvider.getUriForFile(
                    this, "com.rallavik.messenger.fileprovider", p)
                // Let every camera app that can handle the intent write into the file.
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    .map { it.activityInfo.packageName }
                    .forEach { pkg ->
                        grantUriPermission(pkg, uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    }
                if (Build.VERSION.SDK_INT < 23) {
                    intent.putExtra("output", Uri.fromFile(p))
                }
                intent.putExtra("output", uri)
                intent.putExtra("android.intent.extra.sizeLimit", 960)
                this.startActivityForResult(intent, imageRequestCode)
            }
        }
    }

    /**
     * Old errors are cleared before the presenter is asked to continue with the save.
     */
    fun submitForm() { clearErrors(); presenter.refresh() }

    private fun clearErrors() {
        // Only the three required fields can carry errors, matching the checks in onGeneralEvent.
        medico.error = null; diagnostico.error = null; telefono.error = null
        medico.clearFocus(); diagnostico.clearFocus(); telefono.clearFocus()
    }

    fun showFieldRequired(input: TextView) {
        input.requestFocus()
        // Focus moves first so that the error popup appears on this field.
        input.error = resources.getString(R.string.require_field)
    }

    fun showImageRequired() { showToast(resources.getString(R.string.image_neccesary)) }

    fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).apply {
            // The toast is centred on screen rather than shown at the default bottom position.
            setGravity(Gravity.CENTER, 0, 0); show()
        }
    }

    companion object {
        /** Opens this activity for the given origin and document uuid. */
        fun open(context: Context, origen: Int, documentUuid: String) {
            // Carries the origin read in onCreate and the uuid read in onFirstEvent.
            val intent = Intent(context, RecetasMedicasActivity::class.java)
            intent.putExtra("origenRecetas", origen)
            intent.putExtra("factId", documentUuid)
            // The title is copied from the caller's own intent when the context is an Activity;
            // otherwise it is null, and onCreate turns that into an empty title.
            intent.putExtra("title", (context as? Activity)?.intent?.getStringExtra("title"))
            context.startActivity(intent)
        }
    }
}

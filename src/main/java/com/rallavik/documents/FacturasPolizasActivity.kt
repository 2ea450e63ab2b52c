/*
 * Lets the user fill in or edit a document record made of text fields, three picked dates and two
 * camera photos, and hands it to a DocumentActionHandler presenter. The presenter is attached in
 * onResume, given the origin number from the launching intent, and cleared in onPause. The
 * DocumentCallback overrides are where outcomes arrive: one loads an existing record into the
 * form, and others report a save, an update or a duplicate. Pressing accept clears field errors
 * and calls presenter.refresh; onGeneralEvent validates the form in a fixed order and, on success,
 * onAcceptAction builds a FactDocument from the field texts and photo bytes. Tapping a photo sets
 * a front or back flag, secures camera permission and launches the camera into a temporary file,
 * which onActivityResult compresses, shows and deletes.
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
import com.rallavik.documents.model.FactDocument
import com.rallavik.documents.presenter.DocumentActionHandler
import com.rallavik.documents.util.AppUtils
import com.rallavik.documents.util.InputValidator
import com.rallavik.documents.view.DocumentCallback
import java.io.File
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class FacturasPolizasActivity : DocumentsBaseActivity(), DocumentCallback {

    /**
     * Created on first use; onResume attaches this activity to it and onPause clears it, so those
     * two calls must stay paired.
     */
    private val presenter by lazy { DocumentActionHandler() }

    private lateinit var textFnacimiento: TextView
    private lateinit var textFexpedicion: TextView
    private lateinit var textFcaducida: TextView

    private lateinit var inputNumDocument: EditText
    private lateinit var inputConcepto: EditText
    private lateinit var inputUrl: EditText
    private lateinit var inputUrlSecondary: EditText
    private lateinit var inputTel: EditText
    private lateinit var inputTelSecondary: EditText


    private lateinit var imgFrontal: ImageView
    private lateinit var imgTrasera: ImageView

    /**
     * Target file of the pending camera capture; launchCamera sets it and onActivityResult reads
     * it, so it must survive between the two calls.
     */
    private var photoFile: File? = null
    /**
     * front and back say which image slot the next capture fills; each image click listener sets
     * exactly one of them, and onActivityResult resets it after use.
     */
    private var front: Boolean = false
    private var back: Boolean = false
    /**
     * Decoded photos held in memory; onGeneralEvent requires both, onAcceptAction turns them into
     * bytes, and closeScreen compares them with the stored ones.
     */
    private var photo_front: Bitmap? = null
    private var photo_rear: Bitmap? = null
    private lateinit var textWatcher: TextWatcher


    /**
     * Request codes that match a permission answer and a camera result back to their requests in
     * onRequestPermissionsResult and onActivityResult.
     */
    private val requestPermission = 16
    private val requestCode = 1
    /**
     * Origin number passed to presenter.onCommand and presenter.applyAction; it becomes null when
     * the intent has no extras, and then both calls are skipped.
     */
    private var origenFactura: Int? = 0
    /**
     * Record loaded in onFirstEvent; its uuid goes to applyAction and its images are compared in
     * closeScreen. Stays null for a new record.
     */
    private var fact: FactDocument? = null


    /**
     * True while any watched field holds text; closeScreen uses it to choose between onBackPressed
     * and finish.
     */
    var change: Boolean = false

    /**
     * Dates picked for the three date fields; they start as the current time and change only
     * through openDatePicker or drawContent.
     */
    var expirationDate = Date()
    /**
     * Gates the accept menu item: cleared when a save starts in onAcceptAction and set again by
     * the duplicate callbacks.
     */
    private var canSave = true
    var expeditionDate = Date()
    var mantenimientoDate = Date()

    /**
     * Removes error markers and focus from the fields that onGeneralEvent can flag, so an old
     * error does not linger into the next check; the secondary URL and phone fields never get
     * errors and are left alone.
     */
    private fun clearInputs() {
        inputNumDocument.error = null
        inputConcepto.error = null
        inputUrl.error = null
        inputTel.error = null

        textFexpedicion.error = null
        textFcaducida.error = null
        textFnacimiento.error = null

        inputNumDocument.clearFocus()
        inputConcepto.clearFocus()
        inputUrl.clearFocus()
        inputTel.clearFocus()

        textFexpedicion.clearFocus()
        textFcaducida.clearFocus()
        textFnacimiento.clearFocus()

    }

    /**
     * Puts the shared watcher on every editable and date field so that any edit recomputes change;
     * textWatcher must already be assigned.
     */
    private fun setListeners() {

        inputNumDocument.addTextChangedListener(textWatcher)
        inputConcepto.addTextChangedListener(textWatcher)
        inputUrl.addTextChangedListener(textWatcher)
        inputUrlSecondary.addTextChangedListener(textWatcher)
        inputTel.addTextChangedListener(textWatcher)
        inputTelSecondary.addTextChangedListener(textWatcher)

        textFexpedicion.addTextChangedListener(textWatcher)
        textFnacimiento.addTextChangedListener(textWatcher)
        textFcaducida.addTextChangedListener(textWatcher)

    }

    /**
     * Loads the record named by the factId extra and fills the form. A missing extra gives a null
     * uuid, which toString turns into the text "null" for the lookup; if nothing is found, the
     * form stays empty.
     */
    override fun onFirstEvent() {

        val uuid: String? = intent?.extras?.getString("factId")

        fact = AppDatabase.invoiceDao.findById(uuid.toString())

        if (fact != null) {

            fact?.let {

                drawContent(it)

            }

        }
    }

    /**
     * Save outcome: shows the saved message and closes the screen.
     */
    override fun onPrimaryUpdate() {

        showToast(resources.getString(R.string.document_saved ))

        finish()

    }

    /**
     * Checks the form in order and stops at the first failure, marking that field or showing a
     * toast; only when every check passes does it call onAcceptAction. Example: expedition on the
     * 10th and expiration on the 5th fails the before check, and both on the 10th fails the
     * same-day check. The photos are copied into locals so the null checks smart-cast them to the
     * non-null Bitmaps that onAcceptAction needs.
     */
    override fun onGeneralEvent() {

        val front: Bitmap? = photo_front
        val rear: Bitmap? = photo_rear

        when {
            InputValidator.isEmpty(inputNumDocument.text.toString()) -> showRequiredError(inputNumDocument)
            InputValidator.isZero(inputNumDocument.text.toString()) -> showZeroError(inputNumDocument)
            !InputValidator.isValidName(inputNumDocument.text.toString()) -> showExpressionError(inputNumDocument)
            InputValidator.isEmpty(inputConcepto.text.toString()) -> showRequiredError(inputConcepto)
            !InputValidator.isLettersOnly(inputConcepto.text.toString())  -> showExpressionError(inputConcepto)
            InputValidator.isEmpty(inputUrl.text.toString()) -> showRequiredError(inputUrl)
            InputValidator.isEmpty(inputTel.text.toString()) -> showRequiredError(inputTel)
            InputValidator.isZero(inputTel.text.toString()) -> showZeroError(inputTel)
            InputValidator.isEmpty(textFexpedicion.text.toString()) -> showRequiredError(textFexpedicion)
            InputValidator.isEmpty(textFcaducida.text.toString()) -> showRequiredError(textFcaducida)

            // The date checks compare the Date fields, not the texts; the text checks above only
            // confirm that a date was picked.
            expirationDate.before(expeditionDate) -> showExpiredError()

            // The maintenance date is optional, so it is compared only when its text is set;
            // falling on the same day as the expedition counts as an error.
            textFnacimiento.text.isNotEmpty() && org.apache.commons.lang3.time.DateUtils.isSameDay(mantenimientoDate, expeditionDate) ->  showExpiredError()

            org.apache.commons.lang3.time.DateUtils.isSameDay(expeditionDate, expirationDate)  -> showExpiredError()

            front == null -> showImageRequiredError()
            rear == null -> showImageRequiredError()
            else -> onAcceptAction(front, rear)
        }
    }

    /**
     * Duplicate outcome: re-enables the accept action that onAcceptAction disabled and reports the
     * duplicate.
     */
    override fun onSecondaryEvent() {

        canSave = true

        showToast(this.resources.getString(R.string.error_duplicate))

    }

    /**
     * Handled the same way as onSecondaryEvent: unlocks saving and shows the duplicate message.
     */
    override fun onIdleEvent() {

        canSave = true

        showToast(this.resources.getString(R.string.error_duplicate))

    }

    /**
     * Acts only on this camera request code with RESULT_OK and a pending photoFile. The compressed
     * copy is shown in the slot picked by front or back, decoded into the matching bitmap, and the
     * capture file is then deleted; if compression returns null or neither flag is set, nothing is
     * shown or deleted.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {

            photoFile?.let {

                val ph = AppUtils.compressPhoto(this, it)

                if (ph != null) {

                    if (front) {

                        AppUtils.loadPhoto(ph, imgFrontal, this)

                        // Decoding happens before the deletes below, so the bitmap stays in memory
                        // whatever files they remove.
                        photo_front = BitmapFactory.decodeFile(ph.absolutePath)

                        front = false

                        //Delete Cache
                        val path = it.canonicalPath
                        // Also removes the .jpg-named sibling of the capture; for example,
                        // /cache/a.jpeg also deletes /cache/a.jpg. If the path has no .jpeg, both
                        // deletes hit the same file.
                        val nPath = path.replace(".jpeg", ".jpg")
                        val file = File(nPath)

                        AppUtils.secureDelete(it)
                        AppUtils.secureDelete(file)

                    }

                    if (back) {

                        AppUtils.loadPhoto(ph, imgTrasera, this)

                        photo_rear = BitmapFactory.decodeFile(ph.absolutePath)
                        back = false
                        //Delete Cache
                        val pathb = it.canonicalPath
                        // Same cleanup as the front branch, for the rear capture.
                        val nPathb = pathb.replace(".jpeg", ".jpg")
                        val file = File(nPathb)
                        AppUtils.secureDelete(it)
                        AppUtils.secureDelete(file)

                    }

                }

            }

        }
    }

    /**
     * Starts the camera at once if permission is held; otherwise it asks, and the capture starts
     * later from onRequestPermissionsResult. Below Android M nothing is requested here.
     */
    private fun ensureCameraPermission() {

        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            // CAMERA permission has not been granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), requestPermission)
            }
        } else {

            launchCamera()

        }
    }

    /**
     * Launches the camera only for this activity's permission code and only when the first result
     * is granted; a denial or an empty result does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == requestPermission && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchCamera()
        }
    }

    /**
     * Binds views and listeners. The date views pass codes 2, 0 and 1 to openDatePicker, selecting
     * the maintenance, expedition and expiration date.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_facturas)
       
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            val title = resources.getString(R.string.fact)
            AppUtils.setupActionBar(actionBar, title)
        }

        AppUtils.setupStatusBar(this)

        textFnacimiento = findViewById(R.id.txtFnacimiento)
        textFnacimiento.setOnClickListener { openDatePicker(textFnacimiento, 2) }

        textFexpedicion = findViewById(R.id.txtFexpedicion)
        textFexpedicion.setOnClickListener { openDatePicker(textFexpedicion, 0) }

        textFcaducida = findViewById(R.id.txtFcaducidad)
        textFcaducida.setOnClickListener { openDatePicker(textFcaducida, 1) }

        imgFrontal = findViewById(R.id.img_pasaporte_front) as ImageView
        // Marks the front slot as the target before asking for the camera, so the result lands in
        // the right image.
        imgFrontal.setOnClickListener {

            front = true
            back = false
            ensureCameraPermission()

        }

        imgTrasera = findViewById(R.id.img_pasaporte_rear) as ImageView
        imgTrasera.setOnClickListener {

            back = true
            front = false
            ensureCameraPermission()
        }

        inputNumDocument = findViewById(R.id.input_numDocument) as EditText

        inputConcepto = findViewById(R.id.input_concepto) as EditText
        inputUrl = findViewById(R.id.input_url) as EditText

        inputUrlSecondary = findViewById(R.id.input_url_secondary) as EditText

        inputTel = findViewById(R.id.input_url_tel) as EditText
        inputTelSecondary = findViewById(R.id.input_url_tel_secondary) as EditText

        // getInt gives 0 when extras exist but lack the key; the safe call gives null when there
        // are no extras.
        origenFactura = intent?.extras?.getInt("origenFactura")

        textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // This stays true while any watched field still holds text.
                change = listOf<TextView>(inputNumDocument, inputConcepto, inputUrl, inputUrlSecondary, inputTel,
                        inputTelSecondary, textFexpedicion, textFnacimiento, textFcaducida).any { it.text.isNotEmpty() }
            }
            override fun beforeTextChanged(inputData: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(inputData: CharSequence, start: Int, before: Int, count: Int) {

            }

        }

        // Must follow the watcher assignment above, because setListeners reads the lateinit
        // textWatcher.
        setListeners()


    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.meeting, menu)
        return true
    }


    /**
     * Home runs closeScreen; accept runs doAction only while canSave is true, so repeat taps
     * during a save are ignored. Both still return the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            android.R.id.home -> {

               closeScreen()
            }

            R.id.aceptar ->   {

                if (canSave) {

                    doAction()

                }

            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        presenter.clear()
    }

    /**
     * Reattaches the presenter and replays the origin command every time the screen resumes, not
     * only on first start.
     */
    override fun onResume() {
        super.onResume()
        presenter.setValue(this)
        origenFactura?.let { presenter.onCommand(it) }

    }

    /**
     * Creates the target file, grants each camera app that can handle the intent read and write
     * access to its content URI, and starts the capture with requestCode. No capture starts if no
     * app handles the intent or the file cannot be created; only the file failure shows a toast.
     */
    fun launchCamera() {

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        if (takePictureIntent.resolveActivity(packageManager) != null) {

            photoFile = null
            photoFile = try {
                AppUtils.createPhotoFile(this)
            } catch (ex: IOException) {
                showToast(ex.localizedMessage ?: ex.toString())
                null
            }

            photoFile?.let {

                takePictureIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                // The authority must match a FileProvider declared for the app, or getUriForFile
                // throws.
                val photoUri = FileProvider.getUriForFile(this, "com.rallavik.messenger.fileprovider", it)

                val resInfoList = packageManager.queryIntentActivities(
                        takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY)
                for (resolveInfo in resInfoList) {
                    val packageName = resolveInfo.activityInfo.packageName
                    grantUriPermission(packageName, photoUri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(it))

                }

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 960)
                startActivityForResult(takePictureIntent, requestCode)


            }

        }

    }

    /**
     * Clears all three date texts and warns that the dates are invalid. The Date fields keep their
     * values, so the next accept stops at the required-date checks until new dates are picked.
     */
    fun showExpiredError() {

        AppUtils.hideKeyboard(this@FacturasPolizasActivity, inputNumDocument)

        textFexpedicion.text = ""
        textFcaducida.text = ""
        textFnacimiento.text = ""

        showToast(this.resources.getString(R.string.data_error_expired_time))

    }

    fun showImageRequiredError() {

        showToast(this.resources.getString(R.string.image_neccesary))

    }

    /**
     * Centered short toast used for every message on this screen.
     */
    fun showToast(msg: String) {
        val toast= Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * Clears old errors before presenter.refresh so validation starts from an unmarked form.
     */
    fun doAction() {
        clearInputs()
        presenter.refresh()
    }

    /**
     * Update outcome: shows the updated message and closes the screen.
     */
    override fun onFinalEvent() {

        showToast(resources.getString(R.string.document_update))

        finish()

    }

    /**
     * Focuses the field and shows the zero-value error on it.
     */
    fun showZeroError(input: TextView) {

        input.requestFocus()
        input.error = resources.getString(R.string.cero)
    }

    fun showRequiredError(input: TextView) {

        input.requestFocus()
        input.error = resources.getString(R.string.require_field)

    }

    /**
     * Chooses between finish and onBackPressed. Any text in the form leads to onBackPressed. With
     * an empty form and a nonzero origin, it finishes only when both stored images decode and
     * match the current photos under Bitmap.sameAs; a null origin also takes this branch and, with
     * no loaded record, ends in onBackPressed. Otherwise it finishes only when no photo was taken.
     */
    private fun closeScreen() {

        when {

            change -> onBackPressed()

            origenFactura != 0 -> {

                val bm1 = fact?.imgFrontal?.let { AppUtils.bytesToBitmap(it) }
                val bm2 = fact?.imgTrasera?.let { AppUtils.bytesToBitmap(it) }

                if (bm1 != null && bm2 != null) {

                    if (bm1.sameAs(photo_front) && bm2.sameAs(photo_rear)) {

                        finish()

                    } else {

                        onBackPressed()
                    }

                } else {

                    onBackPressed()

                }

            }

            photo_front == null && photo_rear == null -> finish()

            else -> onBackPressed()

        }

    }

    fun showExpressionError(input: TextView) {

        input.requestFocus()
        input.error = this.resources.getString(R.string.error_expresion)

    }

    /**
     * Opens the picker and, on a pick, writes the date as text using pattern EE, MMM dd, yyyy with
     * each word capitalized. It stores the Date in the field chosen by id: 0 expedition, 1
     * expiration, any other value maintenance. drawContent parses with the same pattern, so the
     * two must change together.
     */
    private fun openDatePicker(view: TextView, id:Int){

        AppUtils.showDateTimePicker(this, false, object : InputValidator.DateCallback {
            override fun onDateSelected(result: Date) {

                val sdf = SimpleDateFormat("EE, MMM dd, yyyy")

                when (id) {

                    0 -> {
                        expeditionDate = result
                        view.text = (org.apache.commons.lang3.text.WordUtils.capitalize(sdf.format(result)))
                    }
                    1 -> {
                        view.text = (org.apache.commons.lang3.text.WordUtils.capitalize(sdf.format(result)))
                        expirationDate = result
                    }
                    else -> {
                        view.text = org.apache.commons.lang3.text.WordUtils.capitalize(sdf.format(result))
                        mantenimientoDate = result
                    }
                }
            }
        })
    }

    /**
     * Fills the form from a stored record. Date texts are parsed back with the picker's pattern; a
     * text that does not parse leaves the previous Date in place. Missing images give null
     * bitmaps, which also clear the image views.
     */
    private fun drawContent(fact: FactDocument) {

        inputNumDocument.setText(fact.numDocument)
        inputConcepto.setText(fact.concept)
        inputUrl.setText(fact.url)
        inputUrlSecondary.setText(fact.urlAdditional)
        inputTel.setText(fact.tel)
        inputTelSecondary.setText(fact.telSecondary)

        textFnacimiento.text = fact.mantDate
        textFexpedicion.text = fact.expeditionDate
        textFcaducida.text = fact.expirationDate

        val formatter = SimpleDateFormat("EE, MMM dd, yyyy")

        mantenimientoDate = try { formatter.parse(fact.mantDate) } catch (e: ParseException) { mantenimientoDate }
        expirationDate = try { formatter.parse(fact.expirationDate) } catch (e: ParseException) { expirationDate }
        expeditionDate = try { formatter.parse(fact.expeditionDate) } catch (e: ParseException) { expeditionDate }

        val current = Date()

        photo_front = fact.imgFrontal?.let { AppUtils.bytesToBitmap(it) }
        photo_rear = fact.imgTrasera?.let { AppUtils.bytesToBitmap(it) }

        imgFrontal.setImageBitmap(photo_front)
        imgTrasera.setImageBitmap(photo_rear)

    }

    /**
     * Locks saving, reads trimmed field texts and photo bytes, and passes a new FactDocument with
     * an empty uuid to the presenter, together with the loaded record's uuid and the origin. Dates
     * are stored as their displayed text, and creation and modification times are both taken now.
     */
    fun onAcceptAction(bmFront: Bitmap, bmRear: Bitmap) {

        canSave = false

        val concepto = inputConcepto.text.toString().trim()
        val numDocument = inputNumDocument.text.toString().trim()
        val url = inputUrl.text.toString().trim()
        val url_secondary = inputUrlSecondary.text.toString().trim()
        val tel = inputTel.text.toString().trim()
        val tel_secondary = inputTelSecondary.text.toString().trim()
        // These locals shadow the Date fields and hold the display strings.
        val expirationDate = textFcaducida.text.toString().trim()
        val expeditionDate = textFexpedicion.text.toString().trim()

        val photo_front_data = AppUtils.bitmapToBytes(bmFront)
        val photo_rear_data = AppUtils.bitmapToBytes(bmRear)

        val creationTime = AppUtils.now()
        val lastModify = AppUtils.now()

        val mantenimiento = textFnacimiento.text.toString().trim()

        val doc = FactDocument(
                "",
                concepto,
                numDocument,
                url,
                url_secondary,
                tel,
                tel_secondary,
                expeditionDate,
                expirationDate,
                photo_front_data,
                photo_rear_data,
                creationTime,
                lastModify,
                mantenimiento,
                false)

        // With no loaded record, fact?.uuid.toString() yields the text "null"; if origenFactura is
        // null, nothing is sent and canSave stays false.
        origenFactura?.let {  presenter.applyAction(doc, fact?.uuid.toString(), it) }

    }

    companion object {

        /**
         * Starts the screen with the origin and record id that it reads back later, and forwards
         * the calling activity's title extra; a context that is not an Activity passes a null
         * title.
         */
        fun open(context: Context, origen: Int, documentUuid: String) {

            val starter = Intent(context, FacturasPolizasActivity::class.java)

            starter.putExtra("origenFactura", origen)
            starter.putExtra("factId", documentUuid)
            starter.putExtra("title", (context as? Activity)?.intent?.getStringExtra("title"))

            context.startActivity(starter)

        }

    }

}

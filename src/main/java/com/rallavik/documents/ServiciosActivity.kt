/*
 * Shows an editable service record made of five text fields and two camera photos, and hands the
 * result to a DocumentActionHandler. onResume attaches the activity to the handler and sends it
 * the origin value from the launching intent; the handler answers through the DocumentCallback
 * methods, which load a stored record, validate and save, or report the outcome. A photo tap sets
 * a front or rear flag, checks the camera permission, and starts the camera into a new file;
 * onActivityResult compresses that file and keeps its bitmap for the flagged side. Saving is gated
 * by isSavingEnabled, which is cleared when a save is sent and set again by the duplicate-error
 * callbacks.
 */
package com.rallavik.documents

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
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

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.rallavik.documents.database.AppDatabase
import com.rallavik.documents.model.ServiceDocument
import com.rallavik.documents.presenter.DocumentActionHandler
import com.rallavik.documents.util.AppUtils
import com.rallavik.documents.util.InputValidator
import com.rallavik.documents.view.DocumentCallback

import java.io.File
import java.io.IOException
import java.util.Date

class ServiciosActivity : DocumentsBaseActivity(), DocumentCallback {



    /**
     * The file the camera writes into. It is replaced on each openCamera call and read back in
     * onActivityResult.
     */
    private var fotoArchivo : File? = null
    /**
     * Records which image view started the capture. Each click listener sets one flag and clears
     * the other, and onActivityResult clears the flag it used.
     */
    private var esFrontal : Boolean = false
    private var esTrasera : Boolean = false
    /**
     * Images that will be saved. They come from the camera or from the stored bytes in
     * justifyFields, and onGeneralEvent refuses to save while either one is null.
     */
    private var bmFrontal : Bitmap? = null
    private var bmTrasera : Bitmap? = null

    //Datos
    private lateinit var etServicio : EditText
    private lateinit var etContracto : EditText
    private lateinit var etCliente : EditText
    private lateinit var etAparato : EditText
    private lateinit var etTelefono : EditText
    private lateinit var textWatcher : TextWatcher
    /**
     * True whenever at least one of the five fields holds text, including text that justifyFields
     * loads. checkForEdit reads it to choose between finish and onBackPressed.
     */
    private var serviciosHasChanges : Boolean = false
    private var servicio : ServiceDocument? = null

    /**
     * The permission request and the image capture report back under these codes and are matched
     * on them.
     */
    private val CAMERA_REQUEST_SERVICIOS = 16
    private val CAMERA_REQUEST_IMAGE_SERVICIOS = 1
    /**
     * Null when the intent has no extras, and 0 when extras exist without this key. checkForEdit
     * treats 0 differently from every other value.
     */
    private var origenServicios : Int? = 0
    private var fechaCreacion = Date()
    private var ultimaModificacion = Date()
    private var finalizado = Date()
    private var sincronizado = Date()
    /**
     * Only the accept menu item checks this. saveDocumentWithImages clears it, and
     * onSecondaryEvent and onIdleEvent set it again.
     */
    private var isSavingEnabled = true

    private lateinit var imgFrontal: ImageView
    private lateinit var imgRear: ImageView
    /**
     * Created on first use, which is the setValue call in onResume.
     */
    private val presenter: DocumentActionHandler by lazy { DocumentActionHandler() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_servicios)

        val toolbar : Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar : ActionBar? = supportActionBar
        // Uses an empty title when the intent has no "title" extra.
        actionBar?.let { AppUtils.setupActionBar(it, intent.getStringExtra("title")  ?: "") }

        imgFrontal = findViewById(R.id.img_pasaporte_front)
        imgFrontal.setOnClickListener {
            esFrontal = true
            esTrasera = false
            checkCameraPermission()
        }
        imgRear = findViewById(R.id.img_pasaporte_rear)
        imgRear.setOnClickListener {
            esTrasera = true
            esFrontal = false
            checkCameraPermission()
        }

        etServicio = findViewById(R.id.servicio)
        etContracto = findViewById(R.id.contracto)
        etCliente = findViewById(R.id.cliente)
        etAparato = findViewById(R.id.aparato)
        etTelefono = findViewById(R.id.telefono)

        origenServicios = intent?.extras?.getInt("origenServicios")

        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
            override fun afterTextChanged(s: Editable) {
                // The flag stays set while any field holds text. The setText calls in
                // justifyFields also pass through here.
                setHasText(etServicio.text.isNotEmpty() || etContracto.text.isNotEmpty() ||
                    etCliente.text.isNotEmpty() || etAparato.text.isNotEmpty() ||
                    etTelefono.text.isNotEmpty())
            }
        }
        // Must run after textWatcher is assigned, because reading the lateinit property earlier
        // would throw.
        addListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.meeting, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            // Both menu cases still fall through to super.onOptionsItemSelected.
            android.R.id.home -> { checkForEdit() }
            R.id.aceptar ->{
                if(isSavingEnabled) { guardarDatos() }
            }
        }
        return super.onOptionsItemSelected(item)
    }
    override fun onPause() {
        super.onPause()
        // Paired with setValue in onResume, so the handler only holds the activity while it is in
        // the foreground.
        presenter.clear() // call detachView to release the view
    }

    override fun onResume() {
        super.onResume()
        presenter.setValue(this) // call attachView to link the newest instance of the activity
        origenServicios?.let {
            // Runs on every resume, not only the first one. That includes coming back from the
            // camera or from the permission dialog.
            presenter.onCommand(it) // call onCommand with the origin of the screen
        }
    }

    private fun checkCameraPermission() {
        // Below Android M no request is made, so a missing permission leaves the tap without
        // effect.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requestPermissions( arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_SERVICIOS )
            }
        } else {
            openCamera()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, because only one permission was requested.
        if (requestCode == CAMERA_REQUEST_SERVICIOS && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        }
    }

    fun setHasText(hasText : Boolean) {     this.serviciosHasChanges = hasText   }
    private fun addListeners() {
        etServicio.addTextChangedListener(textWatcher)
        etContracto.addTextChangedListener(textWatcher)
        etCliente.addTextChangedListener(textWatcher)
        etAparato.addTextChangedListener(textWatcher)
        etTelefono.addTextChangedListener(textWatcher)
    }

    fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app can handle the capture intent, nothing happens and no message is shown.
        if (intent.resolveActivity(packageManager) != null) {
            // Reset first so that a failed file creation does not reuse the previous capture file.
            fotoArchivo = null
            try {
                fotoArchivo = AppUtils.createPhotoFile(this)
            } catch (ex: IOException) {
                // Error occurred creating
                showToast(ex.localizedMessage ?: ex.toString())
            }
            if (fotoArchivo != null) {
                // Assigning flags replaces any flags already on the intent.
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                val photoUri = FileProvider.getUriForFile(this, "com.rallavik.messenger.fileprovider", fotoArchivo!!)
                var resolvedIntentActivities: List<ResolveInfo> = packageManager.queryIntentActivities(
                    intent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )

                // Each app that can take the picture is granted read and write access to the
                // content Uri, so it can write into the file.
                for (resolvedIntentInfo in resolvedIntentActivities) {
                    val packageName = resolvedIntentInfo.activityInfo.packageName
                    grantUriPermission(
                        packageName,
                        photoUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fotoArchivo))
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 960);
                // The result arrives in onActivityResult under this same code.
                startActivityForResult(intent, CAMERA_REQUEST_IMAGE_SERVICIOS)
            }
        }
    }

    fun requireField(input: TextView) {
        input.requestFocus()
        input.error = resources.getString(R.string.require_field)
    }

    fun showImageRequired() {
        val msg = resources.getString(R.string.image_neccesary)
        showToast(msg)
    }

    /**
     * Resets the errors on the three fields that onGeneralEvent can mark, then asks the handler to
     * refresh.
     */
    fun guardarDatos() {
        // Reset errors.
        etServicio.error = null
        etContracto.error = null
        etTelefono.error = null
        //Guardar los datos
        etServicio.clearFocus()
        etContracto.clearFocus()
        etTelefono.clearFocus()
        presenter.refresh()
    }

    fun showToast(msg: String) {
        val t = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        t.setGravity(Gravity.CENTER, 0, 0)
        t.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture or any other request code is ignored, and fotoArchivo stays as it
        // was.
        if (requestCode == CAMERA_REQUEST_IMAGE_SERVICIOS && resultCode == RESULT_OK) {
            var imagen: File? = fotoArchivo
            imagen?.let {
                // If compressPhoto returns null, neither view changes and the side flag stays set.
                imagen = AppUtils.compressPhoto(this, imagen!!)
                if(imagen != null) {

                    // Tapping one view clears the other's flag, so only one block runs.
                    if(esFrontal) {
                        AppUtils.loadPhoto(imagen!!, imgFrontal, this)
                        // The bitmap is decoded from the compressed file, so the compressed image
                        // is the one that gets saved.
                        bmFrontal = BitmapFactory.decodeFile(imagen!!.absolutePath)
                        esFrontal = false
                        // it is still the original capture file, because imagen was reassigned and
                        // it was not. A second path is derived by swapping the extension, so
                        // ".../IMG_1.jpeg" becomes ".../IMG_1.jpg", and both files are deleted.
                        val cannonicalFile = it.canonicalPath
                        val corruptedFile = cannonicalFile.replace(".jpeg", ".jpg")

                        val corruptedFileHandler = File(corruptedFile)
                        AppUtils.secureDelete(it)
                        AppUtils.secureDelete(corruptedFileHandler)
                    }

                    if(esTrasera) {
                        AppUtils.loadPhoto(imagen!!, imgRear, this)
                        bmTrasera = BitmapFactory.decodeFile(imagen!!.absolutePath)
                        esTrasera = false
                        val cannonicalFile = it.canonicalPath
                        val corruptedFile = cannonicalFile.replace(".jpeg", ".jpg")

                        val corruptedFileHandler = File(corruptedFile)
                        AppUtils.secureDelete(it)
                        AppUtils.secureDelete(corruptedFileHandler)
                    }
                }
            }
        }
    }

    /**
     * Shows the duplicate error and allows saving again.
     */
    override fun onSecondaryEvent() {
        isSavingEnabled = true
        showToast(resources.getString(R.string.error_duplicate))
    }

    /**
     * Shows the saved message and closes the screen.
     */
    override fun onPrimaryUpdate() {
        val text = resources.getString(R.string.document_saved)
        showToast(text)
        finish()
    }

    /**
     * Shows the updated message and closes the screen.
     */
    override fun onFinalEvent() {
        val text = resources.getString(R.string.document_update)
        showToast(text)
        finish()
    }

    override fun onIdleEvent() {
        isSavingEnabled = true
        showToast(resources.getString(R.string.error_duplicate))
    }

    /**
     * When there is no "factId" extra, the null value turns into the text "null", and that text
     * becomes the lookup key.
     */
    override fun onFirstEvent() {
        val data = intent?.extras?.getString("factId")
        servicio = AppDatabase.serviceDao.findById(data.toString())
        // If no record was found, servicio is null and justifyFields leaves the form as it is.
        justifyFields()
    }

    override fun onGeneralEvent() {
        val frontal = bmFrontal
        val trasera = bmTrasera
        // Checks run in order, and only the first failure is reported. For example, an empty
        // service field with no photos only marks the service field. The client and device fields
        // are never required.
        when {
            InputValidator.isEmpty(etServicio.text.toString()) -> {   requireField(etServicio)   }
            InputValidator.isEmpty(etContracto.text.toString()) -> {   requireField(etContracto)   }
            InputValidator.isEmpty(etTelefono.text.toString()) -> {   requireField(etTelefono)   }
            frontal == null -> {   showImageRequired()   }
            trasera == null -> {   showImageRequired()     }
            else -> {
                // The local copies are smart-cast to non-null here, which the mutable fields could
                // not be.
                saveDocumentWithImages(frontal, trasera)
            }
        }
    }

    /**
     * Each setText call passes through the text watcher, so loading any non-empty value sets
     * serviciosHasChanges. If a stored image is missing, its bitmap becomes null and the view is
     * cleared.
     */
    private fun justifyFields() {
        servicio?.let {
            etServicio.setText(it.servicio)
            etContracto.setText(it.numContract)
            etCliente.setText(it.numClient)
            etAparato.setText(it.numDevice)
            etTelefono.setText(it.tel)
            bmFrontal = it.imgFrontal?.let { pic -> AppUtils.bytesToBitmap(pic) }
            bmTrasera = it.imgTrasera?.let { pic -> AppUtils.bytesToBitmap(pic) }
            imgFrontal.setImageBitmap(bmFrontal)
            imgRear.setImageBitmap(bmTrasera)
        }
    }

    /**
     * Origin 0 closes directly only when no text is entered and neither photo is set; any other
     * case goes through onBackPressed. For any other origin, the screen closes directly only if
     * both stored images decode and are pixel-identical to the current bitmaps, because sameAs
     * returns false for a null bitmap.
     */
    private fun checkForEdit() {
        if(serviciosHasChanges) {
            onBackPressed()
        } else if (origenServicios == null || origenServicios != 0) {
            // When either stored image is missing in this branch, it goes through onBackPressed.
            val bmFrontalPre = servicio?.imgFrontal?.let { AppUtils.bytesToBitmap(it) }
            val bmRearPre = servicio?.imgTrasera?.let { AppUtils.bytesToBitmap(it) }
            if(bmFrontalPre != null && bmRearPre != null) {
                if(bmFrontalPre.sameAs(bmFrontal) && bmRearPre.sameAs(bmTrasera)) {
                    finish()
                } else {
                    onBackPressed()
                }
            } else {
                onBackPressed()
            }
        } else if (bmFrontal == null && bmTrasera == null) {
            finish()
        } else {
            onBackPressed()
        }
    }

    /**
     * Field values are trimmed, and the creation and modification times come from two separate
     * now() calls. The new document carries an empty uuid, and the loaded record's uuid is passed
     * on its own; with no loaded record, that argument is the text "null".
     */
    fun saveDocumentWithImages(bmFront: Bitmap, bmRear: Bitmap) {
        //Extraer los datos del servicio
        val contracto = etContracto.text.toString().trim()
        val cliente = etCliente.text.toString().trim()
        val aparato = etAparato.text.toString().trim()
        val telefono = etTelefono.text.toString().trim()
        val servicio = etServicio.text.toString().trim()
        val imgFrontByteArray = AppUtils.bitmapToBytes(bmFront)
        val imgRearByteArray = AppUtils.bitmapToBytes(bmRear)
        val fechaCreacion = AppUtils.now()
        val ultimaModificacion = AppUtils.now()

        //Crear el documento
        val newDoc = ServiceDocument("", contracto,cliente,aparato,telefono,
            servicio, imgFrontByteArray,imgRearByteArray,fechaCreacion,ultimaModificacion,false)

        // When origenServicios is null, nothing is sent and saving stays enabled.
        origenServicios?.let {
            // Cleared before the action is sent, so further taps on accept do nothing until a
            // callback enables saving again.
            isSavingEnabled = false
            presenter.applyAction( // Execute the action
                newDoc,
                this.servicio?.uuid.toString(),
                it
            )
        }
    }

    companion object Launcher {
        /**
         * Copies the title from the caller's intent only when context is an Activity; otherwise
         * the title extra is null and onCreate falls back to an empty title.
         */
        fun open(context: Context, type: Int, documentUuid: String) {
            val intent = Intent(context, ServiciosActivity::class.java)
            intent.putExtra("origenServicios", type)
            intent.putExtra("factId", documentUuid)
            intent.putExtra("title", (context as? Activity)?.intent?.getStringExtra("title"))
            context.startActivity(intent)
        }
    }
}

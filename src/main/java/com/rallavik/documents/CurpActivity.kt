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
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.material.textfield.TextInputLayout

import com.rallavik.documents.R.layout
import com.rallavik.documents.R.string
import com.rallavik.documents.database.AppDatabase
import com.rallavik.documents.model.CurpDocument
import com.rallavik.documents.presenter.DocumentActionHandler
import com.rallavik.documents.util.AppUtils
import com.rallavik.documents.util.InputValidator
import com.rallavik.documents.view.DocumentCallback
import org.apache.commons.lang3.text.WordUtils

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Activity CurpActivity. Esta actividad es la interfaz con el usuario que se utiliza para hacer entrada de datos para un
 * documento tipo CURP.
 *
 */
class CurpActivity : DocumentsBaseActivity(), DocumentCallback {

    /**
     * Parte de la implementación para iniciar actividad. La actividad es iniciada utilizando [Launcher.launch]
     */
    companion object Launcher {
        /**
         * These extra keys must match the ones read in onCreate and onFirstEvent.
         */
        fun open(context: Context, origin: Int, documentUuid: String) {
            val intent = Intent(context, CurpActivity::class.java)
            intent.putExtra("origenCurp", origin)
            intent.putExtra("curpid", documentUuid)
            context.startActivity(intent)
        }
    }

    /**
     * Banderas usadas para designar cuando existen cambios pendientes por guardar.
     */
    private var dirty: Boolean = false // Cosas por guardar
    /**
     * [ImageView] utilizado para cargar y mostrar la imagen original del documento. En esta actividad es una imagen de la
     * parte de ADELANTE del documento.
     */
    private lateinit var frontImageView: ImageView
    /**
     * [ImageView] utilizado para cargar y mostrar la imagen original del documento. En esta actividad es una imagen de la
     * parte de ATRAS del documento.
     */
    private lateinit var rearImageView: ImageView
    /**
     * [File] utilizado para almacenar temporalmente la imagen de la cámara para poder cargarla en el [ImageView].
     */
    private var photoFile: File? = null
    /**
     * Banderas para identificar que se ha hecho captura de imágenes.
     */
    private var frontCapturePending: Boolean = false
    private var rearCapturePending: Boolean = false
    /**
     * [Bitmap] donde almacenar las imágenes capturadas.
     */
    private var frontBitmap: Bitmap? = null
    private var rearBitmap: Bitmap? = null
    /**
     * [TextView] utilizado para que el usuario pueda ingresar su fecha de expedición.
     */
    private lateinit var expeditionDateView: TextView
    /**
     * Componente de la secuencia de texto de la CURP.
     */
    private lateinit var curpInput1: EditText
    /**
     * Layout para mostrar los errores en caso de que la porción de la CURP sea incorrecta.
     */
    private lateinit var curpLayout1: TextInputLayout
    /**
     * Componente de la secuencia de texto de la CURP.
     */
    private lateinit var curpInput2: EditText
    /**
     * Layout para mostrar los errores en caso de que la porción de la CURP sea incorrecta.
     */
    private lateinit var curpLayout2: TextInputLayout
    /**
     * Componente de la secuencia de texto de la CURP.
     */
    private lateinit var curpInput3: EditText
    /**
     * Layout para mostrar los errores en caso de que la porción de la CURP sea incorrecta.
     */
    private lateinit var curpLayout3: TextInputLayout
    /**
     * Componente de la secuencia de texto de la CURP.
     */
    private lateinit var curpInput4: EditText
    /**
     * Layout para mostrar los errores en caso de que la porción de la CURP sea incorrecta.
     */
    private lateinit var curpLayout4: TextInputLayout
    /**
     * [EditText] donde especificar el nombre completo del titular.
     */
    private lateinit var fullNameInput: EditText
    /**
     * Parte de la implementación para poder prender/apagar el estado de "Modificado/No modificado" cuando un [EditText]
     * se utiliza en todo el Activity.
     */
    private lateinit var textWatcher: TextWatcher
    /**
     * Documento existente cargado a partir del identificador recibido en el [Intent].
     */
    private var document: CurpDocument? = null
    /**
     * Petición de código para los permisos de la cámara.
     */
    private val CAMERA_PERMISSION_REQUEST_CODE = 16
    /**
     * Petición de código para la apertura de la cámara.
     */
    private val CAPTURE_REQUEST_CODE = 1

    /**
     * This is nullable because the safe calls in onCreate yield null when the intent has no
     * extras. A missing key with extras present gives 0.
     */
    private var origin: Int? = 0
    /**
     * Presenter utilizado para ejecutar el algoritmo de guardado.
     */
    private val presenter by lazy { DocumentActionHandler() }

    private var canSave = true

    /**
     * This is captured once when the activity instance is created and is never refreshed.
     */
    private var currentDate: Date = Date()

    /**
     * Borra todos los errores de los cuadros de entrada, retirando el foco.
     */
    private fun clearErrors(){
        // Errors are cleared on both the EditText and its TextInputLayout, because the validation
        // helpers set them in either place.
        curpInput1.error = null
        curpInput2.error = null
        curpInput3.error = null
        curpInput4.error = null

        curpLayout1.error = null
        curpLayout2.error = null
        curpLayout3.error = null
        curpLayout4.error = null

        fullNameInput.error = null

        expeditionDateView.error = null

        curpInput1.clearFocus()
        curpInput2.clearFocus()
        curpInput3.clearFocus()
        curpInput4.clearFocus()

        curpLayout1.clearFocus()
        curpLayout2.clearFocus()
        curpLayout3.clearFocus()
        curpLayout4.clearFocus()

        fullNameInput.clearFocus()

        expeditionDateView.clearFocus()
    }

    /**
     * Administra el comportamiento del botón de ir hacia atrás. Si no hay cambios respecto a lo cargado se cierra la
     * actividad; en otro caso se delega en [onBackPressed].
     */
    private fun handleBackNavigation() {
        // Hay cambios pendientes
        if(dirty){
            // Regresar a la pantalla anterior
            onBackPressed()
        }
        else{
            // When there are no unsaved text changes and origin is 0, the activity closes at once
            // only if neither image was captured. Otherwise it goes through onBackPressed.
            if(origin == 0){
                // No se han hecho cambios, no hay nada con que confirmar
                if(frontBitmap == null && rearBitmap == null){
                    finish()
                }
                else{
                    onBackPressed()
                }
            }
            else{
                // Revisar primero si los bitmaps son los mismos que los que estan cargados
                // en el documento
                val existingFrontBitmap = if (document?.imgFrontal != null) AppUtils.bytesToBitmap(document?.imgFrontal!!) else null
                val existingRearBitmap = if (document?.imgTrasera != null) AppUtils.bytesToBitmap(document?.imgTrasera!!) else null

                if(existingFrontBitmap != null && existingRearBitmap != null){
                    // Son las mismas imagenes, no hay diferencia, devolver al usuario a donde estaba
                    if(existingFrontBitmap.sameAs(frontBitmap) && existingRearBitmap.sameAs(rearBitmap)){
                        finish()
                    }
                    else{
                        onBackPressed()
                    }
                }
                else{
                    onBackPressed()
                }
            }
        }
    }

    /**
     * Revisa que los permisos de camara esten otorgados por el usuario.
     */
    private fun checkCameraPermission(){
        // Es necesario revisar que la aplicacion tenga permiso para abrir la camara
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request permission from the user
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // requestPermissions exists only from API 23. Below that, a permission is granted
                // at install time, so the check above does not return denied there.
                requestPermissions(arrayOf<String>(Manifest.permission.CAMERA),CAMERA_PERMISSION_REQUEST_CODE)
            }
        }
        // The permission has already been granted
        else {
            // The camera opens directly only when the permission is already granted.
            openCameraIntent()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCameraIntent()
            } else {
                frontCapturePending = false
                rearCapturePending = false
            }
        }
    }

    /**
     * Configura los escuchas para las entradas de texto.
     */
    private fun addTextWatchers(){
        curpInput1.addTextChangedListener(textWatcher)
        curpInput2.addTextChangedListener(textWatcher)
        curpInput3.addTextChangedListener(textWatcher)
        curpInput4.addTextChangedListener(textWatcher)
        fullNameInput.addTextChangedListener(textWatcher)
        expeditionDateView.addTextChangedListener(textWatcher)
    }

    /**
     * Permite verificar si el usuario ha modificado cualquier campo en la pantalla.
     */
    fun setDirty(value: Boolean){
        dirty = value
    }

    /**
     * Abre alguna de las aplicaciones soportadas del dispositivo para capturar imagenes.
     *
     * Esto se hace usando [Intent]. Se agregan algunos componentes necesarios como [Intent.putExtra] para guardar la
     * foto capturada en el [File]. Además se otorgan permisos sobre el [Uri] a las aplicaciones que pueden atender
     * la captura.
     */
    fun openCameraIntent() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            photoFile = null
            try {
                // An IOException leaves photoFile null, and the camera is then not launched; the
                // error is shown.
                photoFile = AppUtils.createPhotoFile(this)
            } catch (ex: IOException) {
                showToast(ex.localizedMessage ?: ex.toString())
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // This assignment replaces any flags already on the intent instead of adding to
                // them.
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                // The authority must match a FileProvider declared in the manifest, or
                // getUriForFile throws IllegalArgumentException.
                val photoURI = FileProvider.getUriForFile(this, "com.rallavik.messenger.fileprovider", photoFile as File)
                // Each app that can handle the capture gets read and write access to the Uri, so
                // whichever one the user picks can write the photo into the file.
                val resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                resInfoList.forEach {
                    val packageName = it.activityInfo.packageName
                    grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 960)
                // The result comes back to onActivityResult under CAPTURE_REQUEST_CODE.
                startActivityForResult(intent, CAPTURE_REQUEST_CODE)
            }
        }
    }

    /**
     * Obtiene la fecha registrada al crear la actividad.
     */
    fun getCurrentDate(): Date {
        return currentDate
    }

    /**
     * Despliega un error indicando que la imagen de identificacion es necesaria para almacenaro.
     */
    fun showImageRequired() {
        showToast(resources.getString(string.image_neccesary))
    }

    /**
     * Conclusion exitosa del guardado, mostrar mensaje de completo y cerrar actividad actual.
     */
    override fun onPrimaryUpdate() {
        showToast(resources.getString(string.document_saved))
        finish()
    }

    /**
     * Limpia todos los errores y lanza el algoritmo de handler para continuar con el algoritmo de guardado.
     */
    fun submitDocument(){
        // Errors from the previous attempt are cleared before the presenter runs validation again.
        clearErrors()
        presenter.refresh()
    }

    /**
     * Despliega un mensaje de que el documento fue actualizado. Esto es despues del algritmo de almacenamiento.
     */
    override fun onFinalEvent() {
        showToast(resources.getString(string.document_update))
        finish()
    }

    @RequiresApi(11)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout.activity_curp)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.also { actionBar ->
            AppUtils.setupActionBar(actionBar,getString(string.curp))
        }
        AppUtils.setupStatusBar(this)

        // Date picker behaviour
        expeditionDateView = findViewById(R.id.txtFexpedicion)
        expeditionDateView.setOnClickListener {
            showDatePicker(expeditionDateView)
        }
        // Image
        frontImageView = findViewById(R.id.img_pasaporte_front)
        frontImageView.setOnClickListener {
            // The pending flag picks which side receives the next capture. It is cleared after a
            // successful result, and tapping one side clears the other side's flag.
            frontCapturePending = true
            rearCapturePending = false
            checkCameraPermission()
        }
        rearImageView = findViewById(R.id.img_pasaporte_rear)
        rearImageView.setOnClickListener {
            rearCapturePending = true
            frontCapturePending = false
            checkCameraPermission()
        }
        // Initialize text inputs
        fullNameInput = findViewById(R.id.input_fullname)

        curpInput1 = findViewById(R.id.input_clavecurp)
        curpLayout1 = findViewById(R.id.clave_curp_layout)
        // Custom behaviour now
        curpInput1.setOnEditorActionListener { _, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_GO){
                curpInput1.clearFocus()
                curpInput2.requestFocus()
                (true)
            }else {
                (false)
            }
        }
        // Custom behaviour now
        curpInput2 = findViewById(R.id.input_clavecurp2)
        curpLayout2 = findViewById(R.id.clave_curp_layout2)
        curpInput2.setOnEditorActionListener { _, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_GO){
                curpInput2.clearFocus()
                curpInput3.requestFocus()
                (true)
            }else {
                (false)
            }
        }

        curpInput3 = findViewById(R.id.input_clavecurp3)
        curpLayout3 = findViewById(R.id.clave_curp_layout3)
        curpInput3.setOnEditorActionListener { _, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_GO){
                curpInput3.clearFocus()
                curpInput4.requestFocus()
                (true)
            }else {
                (false)
            }
        }

        curpInput4 = findViewById(R.id.input_clavecurp4)
        curpLayout4 = findViewById(R.id.clave_curp_layout4)
        curpInput4.setOnEditorActionListener { _, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_GO){
                curpInput4.clearFocus()
                fullNameInput.requestFocus()
                (true)
            }else {
                (false)
            }
        }
        // This reads the key written by launch. Origin 0 decides the back-navigation branch, and
        // the value is passed to the presenter on each resume.
        origin = intent?.extras?.getInt("origenCurp")

        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun afterTextChanged(s: Editable) {
                // The dirty flag stays set while any watched field still holds text.
                setDirty(listOf<TextView>(curpInput1, curpInput2, curpInput3, curpInput4, fullNameInput,
                        expeditionDateView).any { it.text.isNotEmpty() })
                when {
                    // The changed Editable is matched by identity to find which CURP segment
                    // changed, so only that segment's layout error is cleared. The name and date
                    // fields have no branch here.
                    s === curpInput1.editableText -> {
                        curpLayout1.error = null
                    }
                    s === curpInput2.editableText -> {
                        curpLayout2.error = null
                    }
                    s === curpInput3.editableText -> {
                        curpLayout3.error = null
                    }
                    s === curpInput4.editableText -> {
                        curpLayout4.error = null
                    }
                }
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }
        // textWatcher is assigned just above. It must exist before being registered, because the
        // lateinit property would throw otherwise.
        addTextWatchers()
    }

    override fun onFirstEvent() {
        val documentUuid = intent?.extras?.getString("curpid")
        // When the "curpid" extra is absent, toString() on the null value passes the text "null"
        // as the id.
        document = AppDatabase.curpDao.findById(documentUuid.toString())
        // Fields are filled only when the repository returns a document.
        document?.let{populateFields(it)}
    }

    /**
     * Valida los campos capturados y, si son correctos, crea el documento.
     */
    override fun onGeneralEvent() {
        // These are copied into locals because mutable properties cannot be smart-cast. After the
        // null checks below, the locals can be passed as non-null Bitmaps.
        val bmFront = frontBitmap
        val bmRear = rearBitmap
        // Check error fields
        if(InputValidator.isEmpty(curpInput1.text.toString())) {
            showLayoutRequiredError(curpLayout1)
        }
        else if(InputValidator.isEmpty(curpInput2.text.toString())) {
            showLayoutRequiredError(curpLayout2)
        }
        else if(InputValidator.isEmpty(curpInput3.text.toString())) {
            showLayoutRequiredError(curpLayout3)
        }
        else if(InputValidator.isEmpty(curpInput4.text.toString())) {
            showLayoutRequiredError(curpLayout4)
        }
        // Check the lenghts of all curp textviews
        else if(InputValidator.isShorterThan(curpInput1.text.toString(),4)) {
            showCurpTooLongError(curpLayout1)
        }
        else if(InputValidator.isShorterThan(curpInput2.text.toString(),6)) {
            showCurpTooLongError(curpLayout2)
        }
        else if(InputValidator.isShorterThan(curpInput3.text.toString(),6)) {
            showCurpTooLongError(curpLayout3)
        }
        else if(InputValidator.isShorterThan(curpInput4.text.toString(),2)) {
            showCurpTooLongError(curpLayout4)
        }
        else if(InputValidator.isEmpty(fullNameInput.text.toString())) {
            showRequiredError(fullNameInput)
        }
        else if(!InputValidator.isLettersOnly(fullNameInput.text.toString())) {
            showExpressionError(fullNameInput)
        }
        else if(InputValidator.isEmpty(expeditionDateView.text.toString())) {
            showRequiredError(expeditionDateView)
        }
        else if(bmFront == null) {
            showImageRequired()
        }
        else if(bmRear == null) {
            showImageRequired()
        }
        // Correct ones now
        else {
            createDocument(bmFront, bmRear)
        }
    }

    /**
     *  Crea un documento de tipo CURP nuevo a partir de los campos insertados por el usuario.
     *
     * @param bmFront imagen de ADELANTE.
     * @param bmRear imagen de ATRAS
     */
    fun createDocument(bmFront: Bitmap, bmRear: Bitmap) {
        // The segments are joined in order with no separator, and only the last one is trimmed.
        // For example, "ABCD" + "123456" + "ABCDEF" + "01" gives an 18-character value that
        // populateFields can split again.
        val curp: String = StringBuilder().apply { append(curpInput1.text.toString()); append(curpInput2.text.toString()); append(curpInput3.text.toString()); append(curpInput4.text.toString().trim()) }.toString()
        val fullName = fullNameInput.text.toString().trim()
        val date = expeditionDateView.text.toString().trim()
        val bytesFront = AppUtils.bitmapToBytes(bmFront)
        val bytesRear = AppUtils.bitmapToBytes(bmRear)
        // The first argument is an empty string, and both timestamps come from AppUtils.now() at
        // save time.
        var c = CurpDocument("",curp,fullName,date, bytesFront, bytesRear, AppUtils.now(), AppUtils.now())
        // Nothing is submitted when origin is null.
        origin?.let{
            // With no loaded document, the id passed is the text "null".
            canSave = false
            presenter.applyAction(c,document?.uuid.toString(), it)
        }
    }

    /**
     * This shows the duplicate error and allows another save attempt. The same applies to
     * onSecondaryEvent.
     */
    override fun onIdleEvent() {
        canSave = true
        showToast(resources.getString(string.error_duplicate))
    }

    override fun onSecondaryEvent() {
        canSave = true
        showToast(resources.getString(string.error_duplicate))
    }

    /**
     * Despliega el selector de fecha. Éste actualiza el campo donde se quiere almacenar la fecha.
     */
    private fun showDatePicker(dateView: TextView) {
        AppUtils.showDateTimePicker(this, false, object : InputValidator.DateCallback {
            override fun onDateSelected(date: Date) {
                // No locale is given, so the pattern uses the device's default locale for the day
                // and month names.
                val format = SimpleDateFormat("EE, MMM dd, yyyy")
                // Only dates strictly before the creation-time date are accepted. Any other date
                // leaves the field unchanged and shows an error.
                if(date.before(getCurrentDate()))
                    dateView.text = WordUtils.capitalize(format.format(date))
                else
                    showToast(resources.getString(string.data_error_expired))
            }
        })
    }

    /**
     * Muestra el error de que el campo es requerido. Este es el error general de que se olvido llenar el campo.
     */
    fun showRequiredError(input: TextView){
        input.requestFocus()
        input.error = resources.getString(string.require_field)
    }

    /**
     * Muestra el error que indica que el formato esta incorrecto. Esto indica que lo que se deberia escribir no es
     * correcto (Por ejemplo enviar letras en campo de números).
     */
    fun showExpressionError(input: TextView){
        input.requestFocus()
        input.error = resources.getString(string.error_expresion)
    }

    /**
     * Muestra el error que indica que la longitud de la porción de la CURP es incorrecta.
     */
    fun showCurpTooLongError(input: TextInputLayout){
        input.requestFocus()
        input.error = resources.getString(string.curplarge)
    }

    /**
     * Muestra el error que indica que el campo es requerido. Este es el error general de que se olvido llenar el campo.
     */
    fun showLayoutRequiredError(input: TextInputLayout) {
        input.requestFocus()
        input.error = resources.getString(string.require_field)
    }

    /**
     * Muestra un breve mensaje informativo sobre la operación.
     */
    fun showToast(msg: String){
        val toast: Toast = Toast.makeText(this,msg,Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER,0,0)
        toast.show()
    }

    /**
     * La pantalla donde se llena la información de la CURP contiene un menu propio con opciones especiales.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.meeting, menu)
        return true
    }

    /**
     * Función que ejecuta el comando de regreso cuando el usuario selecciona el botón de regreso. Aquí tambien se realizan dos
     * comandos posibles: Guardar o regresar. Se puede regresar sin guardar, pero el comportamiento depende de la pantalla de la que
     * se vino a llamar al CURP.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            handleBackNavigation()
        }
        else if (id == R.id.aceptar) {
            // Saving starts only while canSave is true. The duplicate-error callbacks set it back
            // to true.
            if(canSave) submitDocument()
        }
        // The superclass also receives the home and accept selections.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Método en donde dependiendo del resultado de la actividad se procesa la salida. La imagen capturada se
     * comprime, se muestra en el [ImageView] correspondiente y se decodifica a un [Bitmap]; después se borran
     * los archivos temporales.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed captures fall through, leaving the pending flags and photoFile as
        // they were.
        if (requestCode == CAPTURE_REQUEST_CODE && resultCode == RESULT_OK) {
            if(photoFile != null) {
                // Show compressedFile in ImageView
                val compressedFile = AppUtils.compressPhoto(this, photoFile as File)
                if(compressedFile != null) {
                    if(frontCapturePending) {
                        AppUtils.loadPhoto(compressedFile,frontImageView,this)
                        // The bitmap is decoded from the compressed file, not the camera output.
                        // That is why the camera output and its ".jpg" variant can be deleted
                        // right after.
                        frontBitmap = BitmapFactory.decodeFile(compressedFile.getAbsolutePath())
                        frontCapturePending = false
                        val photoFileCanonicalPath: String = (photoFile as File).canonicalPath
                        // Every ".jpeg" in the canonical path becomes ".jpg", so a sibling with
                        // that extension is deleted too. For example, /dir/a.jpeg also removes
                        // /dir/a.jpg.
                        val photoFileOriginal: File = File(photoFileCanonicalPath.replace(".jpeg",".jpg"))
                        AppUtils.secureDelete((photoFile as File))
                        AppUtils.secureDelete(photoFileOriginal)
                    }
                    if(rearCapturePending){
                        AppUtils.loadPhoto(compressedFile,rearImageView,this)
                        rearBitmap = BitmapFactory.decodeFile(compressedFile.getAbsolutePath())
                        rearCapturePending = false
                        val photoFileCanonicalPath: String = (photoFile as File).canonicalPath
                        val photoFileOriginal: File = File(photoFileCanonicalPath.replace(".jpeg",".jpg"))
                        AppUtils.secureDelete((photoFile as File))
                        AppUtils.secureDelete(photoFileOriginal)
                    }
                }
            }
        }
    }

    /**
     * Desvincula la actividad del presenter.
     */
    override fun onPause() {
        super.onPause()
        // This is paired with attach in onResume, so the presenter holds this activity only while
        // it is resumed.
        presenter.clear()
    }

    /**
     * Vincula la actividad al presenter y le indica el origen de la pantalla.
     */
    override fun onResume() {
        super.onResume()
        // The presenter is attached before the pending origin command is sent, so the command can
        // call back into this activity.
        presenter.setValue(this)
        // Procesar comando pendiente
        origin?.let(presenter::onCommand)
    }

    /**
     * Carga la información que se tiene del documento para poder verlo en la pantalla inicial.
     */
    private fun populateFields(b: CurpDocument) {
        // The stored CURP is split into fixed segments 0-4, 4-10, 10-16 and 16-18. These are the
        // same four pieces that createDocument joins back together. A value shorter than 18
        // characters makes substring throw, and characters past 18 are not shown.
        curpInput1.setText(b.numCurp.toString().substring(0,4))
        curpInput2.setText(b.numCurp.toString().substring(4,10))
        curpInput3.setText(b.numCurp.toString().substring(10,16))
        curpInput4.setText(b.numCurp.toString().substring(16,18))
        fullNameInput.setText(b.fullName)
        expeditionDateView.setText(b.expeditionDate)
        // Any decoding error is swallowed. The bitmaps and image views may then stay empty or be
        // only partly updated.
        try{
            // Create bitmaps
            frontBitmap = if (b.imgFrontal != null) AppUtils.bytesToBitmap(b.imgFrontal!!) else null
            rearBitmap = if (b.imgTrasera != null) AppUtils.bytesToBitmap(b.imgTrasera!!) else null
            // Set bitmaps in view
            frontImageView.setImageBitmap(frontBitmap)
            rearImageView.setImageBitmap(rearBitmap)
        }catch (e: Exception){}
    }
}

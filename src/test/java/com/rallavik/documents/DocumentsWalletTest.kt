/*
 * Drives the documents wallet under Robolectric screen by screen. Each test starts activities from
 * the intents the previous screen queued, keeps their controllers so closeScreens can take them
 * down, and checks the AppDatabase tables through each Kind's count. Each Kind describes one
 * document type, and the helpers fill an editor from it: text fields directly, dates through the
 * date dialog, and photos through a faked camera whose output file the test writes itself. The
 * camera is a ResolveInfo registered in signIn with the permission granted; tests that need the
 * permission denied change it themselves.
 */
package com.rallavik.documents

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.rallavik.documents.database.AppDatabase
import com.rallavik.documents.model.VisaDocument
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * NATIVE graphics lets the written JPEGs decode into the drawables the photo screen checks.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentsWalletTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Every activity started through start() is listed here in order, so closeScreens can pause,
     * stop and destroy it, and overList can find the list screen's controller.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    /** One document kind: its list key, editor, form values, dates (year) and photo views. */
    class Kind(val key: String, val texts: Map<Int, String>, val dates: Map<Int, Int>, val photos: List<Int>,
               val edit: Pair<Int, String>, val count: () -> Int?)

    private val past = 2020
    private val future = 2031
    private val twoPhotos = listOf(R.id.img_pasaporte_front, R.id.img_pasaporte_rear)
    /**
     * Eleven kinds, the same number of categories that walletOpensWithCategoryBadges expects, run
     * in this order by the loop tests. Only prescription and others take one photo, which the
     * rear-photo and cancelled-front checks rely on.
     */
    private val kinds = listOf(
        Kind("carInsurance", mapOf(R.id.input_insurancecompany to "Seguros Norte", R.id.input_numpoliza to "POL123",
            R.id.input_nameinsure to "Ana Lopez", R.id.input_carmodel to "Sedan", R.id.input_caryear to "2020"),
            mapOf(R.id.txtFexpedicion to past, R.id.txtFcaducidad to future),
            listOf(R.id.img_pasaporte_front, R.id.img_pasaporte_rear), R.id.input_carmodel to "Coupe",
            { AppDatabase.carInsuranceDao.count() }),
        Kind("curp", mapOf(R.id.input_clavecurp to "LOAA", R.id.input_clavecurp2 to "900115", R.id.input_clavecurp3 to "MJCRRN",
            R.id.input_clavecurp4 to "09", R.id.input_fullname to "Ana Lopez"), mapOf(R.id.txtFexpedicion to past),
            twoPhotos, R.id.input_fullname to "Luis Perez", { AppDatabase.curpDao.count() }),
        Kind("ine", mapOf(R.id.input_claveelector to "LPANA90", R.id.input_fullname to "Ana Lopez", R.id.input_edad to "30",
            R.id.input_address to "Calle 1", R.id.input_state to "Jalisco", R.id.input_municipality to "Zapopan",
            R.id.input_location to "Centro", R.id.input_section to "1234", R.id.input_issue to "01", R.id.input_folio to "999"),
            mapOf(R.id.txtFexpedicion to past, R.id.txtFvigencia to future), twoPhotos, R.id.input_address to "Calle 2",
            { AppDatabase.ineDao.count() }),
        Kind("passport", mapOf(R.id.input_numpassport to "P123456", R.id.input_fullname to "Ana Lopez",
            R.id.input_nationalidad to "Mexicana"), mapOf(R.id.txtFnacimiento to 1990, R.id.txtFexpedicion to past,
            R.id.txtFcaducidad to future), twoPhotos, R.id.input_fullname to "Luis Perez", { AppDatabase.passportDao.count() }),
        Kind("visa", mapOf(R.id.input_numvisa to "V123456", R.id.input_fullname to "Ana Lopez",
            R.id.input_nationalidad to "Mexicana"), mapOf(R.id.txtFnacimiento to 1990, R.id.txtFexpedicion to past,
            R.id.txtFcaducidad to future), twoPhotos, R.id.input_fullname to "Luis Perez", { AppDatabase.visaDao.count() }),
        Kind("license", mapOf(R.id.input_numfolio to "L123", R.id.input_fullname to "Ana Lopez", R.id.input_address to "Calle 1"),
            mapOf(R.id.txtFexpedicion to past, R.id.txtFcaducidad to future), twoPhotos, R.id.input_address to "Calle 2",
            { AppDatabase.driverLicenseDao.count() }),
        Kind("health", mapOf(R.id.input_insurancecompany to "Seguros Norte", R.id.input_numpoliza to "POL123",
            R.id.input_nameinsure to "Ana Lopez", R.id.input_familynumber to "12", R.id.input_typeInsurance to "Mayor"),
            mapOf(R.id.txtFexpedicion to past, R.id.txtFcaducidad to future), twoPhotos,
            R.id.input_insurancecompany to "Seguros Sur", { AppDatabase.healthInsuranceDao.count() }),
        Kind("factura", mapOf(R.id.input_numDocument to "F123", R.id.input_concepto to "Luz", R.id.input_url to "http://luz.mx",
            R.id.input_url_tel to "5551234"), mapOf(R.id.txtFnacimiento to 2019, R.id.txtFexpedicion to past,
            R.id.txtFcaducidad to future), twoPhotos, R.id.input_concepto to "Agua", { AppDatabase.invoiceDao.count() }),
        Kind("service", mapOf(R.id.servicio to "Internet", R.id.contracto to "C123", R.id.cliente to "CL1",
            R.id.aparato to "Modem", R.id.telefono to "5551234"), emptyMap(), twoPhotos, R.id.servicio to "Cable",
            { AppDatabase.serviceDao.count() }),
        Kind("prescription", mapOf(R.id.medico to "Dr Ruiz", R.id.diagnostico to "Gripe", R.id.dosis to "1 diaria",
            R.id.telefono to "5551234"), mapOf(R.id.fecha to past), listOf(R.id.img_pasaporte_front),
            R.id.diagnostico to "Tos", { AppDatabase.prescriptionDao.count() }),
        Kind("others", mapOf(R.id.descripcion to "Acta", R.id.url to "http://acta.mx", R.id.telefono to "5551234"),
            mapOf(R.id.txtFexpedicion to past, R.id.txtFcaducidad to future), listOf(R.id.img_pasaporte_front),
            R.id.descripcion to "Titulo", { AppDatabase.othersDao.count() }),
    )

    private lateinit var home: Activity

    @Before
    fun signIn() {
        // The shared database instance is reset before any screen opens it.
        AppDatabase.assignInstance(null)
        // The messenger's home screen opens the wallet with the documents password.
        home = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The wallet intent is only queued on home; tests that need the wallet take it with
        // nextStartedActivity.
        DocumentsActivity.launchWithPassword(home, "documents-key")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Registers an activity that resolves ACTION_IMAGE_CAPTURE, so a lookup for a camera app
        // finds one; nothing runs it, and takePhoto supplies its result.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Camera" } })
    }

    @After
    fun closeScreens() {
        // Screens go down before the database closes, so their teardown runs while it is still
        // open.
        controllers.forEach { it.pause().stop().destroy() }
        AppDatabase.getInstance()?.close()
        // FileProvider keeps its roots in a static cache; each Robolectric test has a new data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * setup() brings the activity to resumed, and the idle afterwards runs what onCreate and
     * onResume posted; the unchecked cast trusts the intent's component.
     */
    private fun <T : Activity> start(intent: Intent): T {
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
        controllers.add(c)
        idle()
        return c.get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Collects the text of every TextView depth first, EditTexts and Buttons included, so a row's
     * edited value is found wherever it sits.
     */
    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** The toolbar's title, where one shows, reads light on its navy. */
    private fun titleIsLight(screen: Activity): Boolean = screen.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).let { bar ->
        (0 until bar.childCount).map { bar.getChildAt(it) }.filterIsInstance<TextView>().all { Color.luminance(it.currentTextColor) > 0.5f } }

    /**
     * The date is always 15 January of the given year. The dialog used is the latest one shown, so
     * each pick must follow its own click.
     */
    private fun pickDate(activity: Activity, id: Int, year: Int) {
        activity.findViewById<View>(id).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<DatePicker>(ViewIds.date_picker).updateDate(year, 0, 15)
        dialog.findViewById<Button>(ViewIds.date_time_set).performClick()
    }

    /**
     * The capture intent must carry a FileProvider uri under the app's authority. The test writes
     * a 64x48 JPEG into the Pictures directory under the uri's last segment, where the editor is
     * expected to read it, and then reports RESULT_OK.
     */
    private fun takePhoto(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        val capture = shadowOf(activity).nextStartedActivityForResult
        val uri = capture.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.rallavik.messenger.fileprovider", uri.authority)
        val file = File(app.getDir("Pictures", 0), uri.lastPathSegment!!)
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
    }

    /**
     * Texts first, then dates, then photos, each through the same views a user would use.
     */
    private fun fill(editor: Activity, kind: Kind) {
        kind.texts.forEach { (id, text) -> editor.findViewById<EditText>(id).setText(text) }
        kind.dates.forEach { (id, year) -> pickDate(editor, id, year) }
        kind.photos.forEach { takePhoto(editor, it) }
    }

    /**
     * An exact 1080 by 4000 layout creates the holders for the first rows, which every
     * findViewHolderForAdapterPosition(0) below needs.
     */
    private fun rows(list: Activity, id: Int = R.id.recycle_listcarinsurance): RecyclerView {
        val recycler = list.findViewById<RecyclerView>(id)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 4000)
        return recycler
    }

    private fun openList(key: String): Activity = start(Intent(app, ListDocumentsActivity::class.java)
        .putExtra("document", key).putExtra("title", key))

    /** Runs an editor over the list screen, as the app does: the list pauses and resumes around it. */
    private fun overList(list: Activity, opened: Intent, work: (Activity) -> Unit) {
        // The list is paused and stopped while the editor runs, then restarted and resumed, so
        // whatever it reloads on resume shows the editor's changes.
        val listScreen = controllers.first { it.get() === list }
        listScreen.pause().stop()
        work(start(opened))
        listScreen.restart().resume()
        idle()
    }

    @Test
    fun walletOpensWithCategoryBadges() {
        // One visa, so only the visas category should carry a badge.
        AppDatabase.visaDao.insert(VisaDocument("", "Ana Lopez", "V1", "1990", "Mexicana", "F", "2020", "2031",
            null, null, 0L, 0L))
        // The wallet intent queued in signIn must name DocumentsActivity.
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(DocumentsActivity::class.java.name, opened.component!!.className)
        val wallet = start<DocumentsActivity>(opened)
        assertTrue(titleIsLight(wallet))
        val recycler = wallet.findViewById<RecyclerView>(R.id.recycle_documents)
        // Waits up to about 2.5 s for the eleven categories, since the wallet fills its list
        // asynchronously.
        for (i in 0 until 50) { if (recycler.adapter?.itemCount == 11) break; Thread.sleep(50); idle() }
        assertEquals(11, recycler.adapter?.itemCount)
        // rows() is called again for each lookup, so the holders are laid out after the adapter
        // filled.
        val first = rows(wallet, R.id.recycle_documents).findViewHolderForAdapterPosition(0)!!.itemView
        // Position 0 is passports with no rows, so its badge is gone; position 1 is visas with the
        // one row.
        assertEquals(app.getString(R.string.passports), first.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(View.GONE, first.findViewById<View>(R.id.badge_textview).visibility)
        val visas = rows(wallet, R.id.recycle_documents).findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("1", visas.findViewById<TextView>(R.id.badge_textview).text.toString())
        assertEquals(View.VISIBLE, visas.findViewById<View>(R.id.badge_textview).visibility)
        first.performClick()
        val list = shadowOf(wallet).nextStartedActivity
        assertEquals("passport", list.getStringExtra("document"))
    }

    @Test
    fun theCountingDialogClosesWithTheWallet() {
        // the count is held back, so the wallet goes while its dialog shows
        val held = mutableListOf<Runnable>()
        // Holding every AsyncTask runnable keeps the counting work from finishing, so the dialog
        // is still up when the wallet is destroyed.
        ShadowPausedAsyncTask.overrideExecutor { held.add(it) }
        val wallet = Robolectric.buildActivity(DocumentsActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        wallet.pause().stop().destroy()
        assertFalse(dialog.isShowing)
        // The held work then runs after the screen is gone, and the idle drains whatever it posts.
        held.forEach { it.run() }
        idle()
    }

    @Test
    fun nameWithDigitsIsRefused() {
        val passport = kinds.first { it.key == "passport" }
        val list = openList(passport.key)
        shadowOf(list).clickMenuItem(R.id.addlist)
        overList(list, shadowOf(list).nextStartedActivity) { editor ->
            passport.texts.forEach { (id, text) -> editor.findViewById<EditText>(id).setText(text) }
            // A digit in the name must be refused with error_expresion on that field, leaving the
            // editor open and the table empty.
            editor.findViewById<EditText>(R.id.input_fullname).setText("Ana 1")
            shadowOf(editor).clickMenuItem(R.id.aceptar)
            assertEquals(app.getString(R.string.error_expresion), editor.findViewById<EditText>(R.id.input_fullname).error)
            assertTrue(!editor.isFinishing)
        }
        assertEquals(0, AppDatabase.passportDao.count())
    }

    @Test
    fun searchFiltersTheList() {
        for (name in listOf("Ana Lopez", "Luis Perez")) {
            AppDatabase.visaDao.insert(VisaDocument("", name, "V-$name", "1990", "Mexicana", "F", "2020", "2031", null, null, 0L, 0L))
        }
        val list = openList("visa")
        val search = list.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        // setQuery without submit fires only the text-change listener, so the list filters as
        // typed; lower-case "perez" still matches "Luis Perez".
        search.setQuery("perez", false)
        assertEquals(1, rows(list).adapter!!.itemCount)
        search.setQuery("nadie", false)
        assertEquals(0, rows(list).adapter!!.itemCount)
        // An empty search result shows the results view.
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.results).visibility)
    }

    @Test
    fun emptyListShowsPlaceholder() {
        val list = openList("passport")
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.placeholderTextView).visibility)
        // An empty kind hides the recycler itself, not just its rows.
        assertEquals(View.GONE, list.findViewById<View>(R.id.recycle_listcarinsurance).visibility)
    }

    @Test
    fun eachKindIsSavedListedEditedAndDeleted() {
        // Each kind goes through one full round: save a new document, open its photos, edit one
        // field and the dates, then delete it, so the next kind starts from an empty table.
        for (kind in kinds) {
            val list = openList(kind.key)
            shadowOf(list).clickMenuItem(R.id.addlist)
            overList(list, shadowOf(list).nextStartedActivity) { editor ->
                assertTrue(kind.key, titleIsLight(list) && titleIsLight(editor))
                // the editors that show a title show the list's
                if (kind.key in listOf("others", "service", "prescription"))
                    // Only these three editors are checked for a title, which must be the title
                    // extra openList passed, here the kind's key.
                    assertEquals(kind.key, (editor as androidx.appcompat.app.AppCompatActivity).supportActionBar!!.title)
                fill(editor, kind)
                shadowOf(editor).clickMenuItem(R.id.aceptar)
                idle()
                assertTrue(kind.key + " saved", editor.isFinishing)
            }
            // The latest toast goes into the failure message, since a refused save reports its
            // reason there.
            assertEquals(kind.key + " " + ShadowToast.getTextOfLatestToast(), 1, kind.count())
            assertEquals(View.VISIBLE, rows(list).visibility)

            // The document's image opens PhotosActivity, started from the queued intent like the
            // editors.
            rows(list).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.img_document).performClick()
            val photos = start<PhotosActivity>(shadowOf(list).nextStartedActivity)
            assertTrue(kind.key, photos.findViewById<ImageView>(R.id.img_frontal).drawable != null)
            // The rear photo is visible exactly for the kinds that took two photos.
            assertEquals(kind.key, kind.photos.size == 2, photos.findViewById<View>(R.id.img_reversa).visibility == View.VISIBLE)

            rows(list).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.img_edit).performClick()
            overList(list, shadowOf(list).nextStartedActivity) { edit ->
                // every field reads back into the field it was typed in
                kind.texts.forEach { (id, text) -> assertEquals(kind.key, text, edit.findViewById<EditText>(id).text.toString()) }
                // Only kind.edit changes; the dates are picked again with the same years.
                edit.findViewById<EditText>(kind.edit.first).setText(kind.edit.second)
                kind.dates.forEach { (id, year) -> pickDate(edit, id, year) }
                shadowOf(edit).clickMenuItem(R.id.aceptar)
                idle()
                assertTrue(kind.key + " updated", edit.isFinishing)
            }
            // The row must show the new value after the list resumes.
            assertTrue(kind.key, texts(rows(list).findViewHolderForAdapterPosition(0)!!.itemView).contains(kind.edit.second))

            // Deletion goes through a confirmation dialog whose positive button removes the row.
            rows(list).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.img_remove).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(kind.key, 0, kind.count())
            assertEquals(0, rows(list).adapter!!.itemCount)
        }
    }

    @Test
    fun theCameraOpensOnceItsPermissionIsGranted() {
        // Denied first, so clicking a photo view must ask for the permission instead of starting
        // the camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        for (kind in kinds) {
            val list = openList(kind.key)
            shadowOf(list).clickMenuItem(R.id.addlist)
            overList(list, shadowOf(list).nextStartedActivity) { editor ->
                editor.findViewById<View>(kind.photos[0]).performClick()
                // With no started activity the ?. chain gives null, which also passes.
                assertTrue(kind.key, shadowOf(editor).nextStartedActivityForResult?.intent?.action != MediaStore.ACTION_IMAGE_CAPTURE)
                val asked = shadowOf(editor).lastRequestedPermission
                shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
                // The grant is reported to the editor with the request code and permissions it
                // asked for; the capture must then start at once.
                editor.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
                assertEquals(kind.key, MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(editor).nextStartedActivityForResult?.intent?.action)
                // Denied again so that the next kind starts from the same state.
                shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
            }
        }
    }

    @Test
    fun aCancelledFrontPhotoLeavesTheFrontEmpty() {
        for (kind in kinds.filter { it.photos.size == 2 }) {
            val list = openList(kind.key)
            shadowOf(list).clickMenuItem(R.id.addlist)
            overList(list, shadowOf(list).nextStartedActivity) { editor ->
                kind.texts.forEach { (id, text) -> editor.findViewById<EditText>(id).setText(text) }
                kind.dates.forEach { (id, year) -> pickDate(editor, id, year) }
                editor.findViewById<View>(kind.photos[0]).performClick()
                // The front capture comes back RESULT_CANCELED, so only the rear photo exists and
                // saving must be refused with image_neccesary.
                shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, Intent())
                takePhoto(editor, kind.photos[1])
                shadowOf(editor).clickMenuItem(R.id.aceptar)
                // The idle lets any posted toast or save work run before the checks.
                idle()
                assertEquals(kind.key, app.getString(R.string.image_neccesary), ShadowToast.getTextOfLatestToast())
                assertTrue(kind.key, !editor.isFinishing)
            }
            assertEquals(kind.key, 0, kind.count())
        }
    }
}

/*
 * Shows the stored documents of one kind, chosen by the "document" intent extra, in a RecyclerView
 * with a search filter, an add action and a delete confirmation. onCreate loads rows from the
 * matching AppDatabase DAO into documentList, and the adapter is built over that same list.
 * Search, EventBus events and deletions then replace or change that list and refresh the adapter.
 * EventBus is registered in onStart and unregistered in onDestroy, and the presenter is bound in
 * onResume and cleared in onPause. Most DocumentEventHandler callbacks take an action and a uuid
 * and open a per-type activity.
 */
package com.rallavik.documents

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.documents.adapter.BaseListAdapter
import com.rallavik.documents.database.AppDatabase
import com.rallavik.documents.model.CarInsuranceDocument
import com.rallavik.documents.model.CurpDocument
import com.rallavik.documents.model.DriverLicenseDocument
import com.rallavik.documents.model.FactDocument
import com.rallavik.documents.model.HealthInsuranceDocument
import com.rallavik.documents.model.IneDocument
import com.rallavik.documents.model.OtherDocument
import com.rallavik.documents.model.PassportDocument
import com.rallavik.documents.model.PrescriptionDocument
import com.rallavik.documents.model.ServiceDocument
import com.rallavik.documents.model.ViewHolderFactory
import com.rallavik.documents.model.VisaDocument
import com.rallavik.documents.presenter.DocumentPresenter
import com.rallavik.documents.ui.ViewUtils
import com.rallavik.documents.util.AppUtils
import com.rallavik.documents.view.DocumentEventHandler
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements the query listener so typing filters the list, and DocumentEventHandler so view
 * holders built by ViewHolderFactory can call back into this activity.
 */
class ListDocumentsActivity : AppCompatActivity(), SearchView.OnQueryTextListener,
    DocumentEventHandler<Any> {
    /**
     * Full, unfiltered set of documents; it is cast to ArrayList and MutableList below, so
     * whatever getAll or fetchDocuments return must be such a list at runtime or the cast throws
     * ClassCastException.
     */
    private lateinit var documentList: List<Any>
    /**
     * The no-results label, shown by filterDocuments when a query matches nothing and hidden again
     * when search closes.
     */
    private lateinit var textView: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: BaseListAdapter<Any>
    private val presenter by lazy { DocumentPresenter() }
    /**
     * Looked up lazily, so the first access must come after setContentView in onCreate.
     */
    private val placeholderTextView by lazy { findViewById<TextView>(R.id.placeholderTextView) }
    /**
     * Swaps the list and the placeholder based on the adapter's count; for example, after deleting
     * the only document the count is 0, so the list is hidden and the placeholder shown.
     */
    private fun updatePlaceholderVisibility() {
        if (adapter.itemCount == 0) {
            ViewUtils.hide(recyclerView)
            ViewUtils.show(placeholderTextView)
        } else {
            ViewUtils.show(recyclerView)
            ViewUtils.hide(placeholderTextView)
        }
    }

    /**
     * The parameter type is Any, so EventBus matches this subscriber, and refreshRecyclerView,
     * against posted events of any class.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addDocument(item: Any) {
        // The presenter is handed documentList itself, and the adapter is then pointed at that
        // same list object.
        presenter.addDocumentValue(item, documentList)
        adapter.setItems(documentList as ArrayList<Any>)
    }

    /**
     * Each of these event callbacks forwards the action and uuid unchanged to one activity's open
     * helper; callback names do not reflect the target (onRenderEvent opens PassportActivity), so
     * check this mapping before renaming.
     */
    override fun onLayoutEvent(action: Int, documentUuid: String) {
        FacturasPolizasActivity.open(this@ListDocumentsActivity, action, documentUuid)
    }

    override fun onRenderEvent(action: Int, documentUuid: String) {
        PassportActivity.open(this@ListDocumentsActivity, action, documentUuid)
    }

    override fun onSaveEvent(action: Int, documentUuid: String) {
        IneActivity.open(this@ListDocumentsActivity, action, documentUuid)
    }

    override fun onLoadEvent(action: Int, documentUuid: String) {
        CurpActivity.open(this@ListDocumentsActivity, action, documentUuid)
    }

    override fun onCloseEvent(action: Int, documentUuid: String) {
        RecetasMedicasActivity.open(this@ListDocumentsActivity, action, documentUuid)
    }

    override fun onResetEvent(action: Int, documentUuid: String) {
        HealthInsuranceActivity.open(this@ListDocumentsActivity, action, documentUuid)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_car_insurance)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        // Uses the "title" extra as the action bar title, or an empty string when it is missing.
        actionBar?.let { AppUtils.setupActionBar(it, intent.getStringExtra("title") ?: "") }
        AppUtils.setupStatusBar(this)
        textView = findViewById(R.id.results)
        recyclerView = findViewById(R.id.recycle_listcarinsurance)
        // Lets RecyclerView skip relayout of its own size when item contents change.
        recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.setLayoutManager(layoutManager)
        // An unknown or missing "document" value falls back to the visa DAO, so "foo" loads the
        // same rows as "visa".
        documentList = when (intent.getStringExtra("document")){
            "carInsurance" -> AppDatabase.carInsuranceDao.getAll()
            "health" -> AppDatabase.healthInsuranceDao.getAll()
            "factura" ->  AppDatabase.invoiceDao.getAll()
            "others" -> AppDatabase.othersDao.getAll()
            "ine" -> AppDatabase.ineDao.getAll()
            "curp" -> AppDatabase.curpDao.getAll()
            "visa" ->  AppDatabase.visaDao.getAll()
            "license" -> AppDatabase.driverLicenseDao.getAll()
            "prescription" -> AppDatabase.prescriptionDao.getAll()
            "passport" ->  AppDatabase.passportDao.getAll()
            "service" ->  AppDatabase.serviceDao.getAll()
            else -> AppDatabase.visaDao.getAll()
        }
        // The adapter wraps the same list object as documentList, so in-place changes to it show
        // up after notifyDataSetChanged.
        adapter = object : BaseListAdapter<Any>(documentList as ArrayList<Any>) {
            // Returns a layout id as the view type, and createHolder passes it on to
            // ViewHolderFactory; any unmatched class falls back to item_visa.
            override fun resolveViewType(position: Int, item: Any): Int {
                return when {
                    item is CarInsuranceDocument -> {
                        R.layout.item_car_insurance
                    }
                    item is CurpDocument -> {
                        R.layout.item_curp
                    }
                    item is DriverLicenseDocument -> {
                        R.layout.item_driver_license
                    }
                    item is FactDocument -> {
                        R.layout.item_facturas_polizas
                    }
                    item is HealthInsuranceDocument -> {
                        R.layout.item_health_insurance
                    }
                    item is IneDocument -> {
                        R.layout.item_ine
                    }
                    item is OtherDocument -> {
                        R.layout.item_others
                    }
                    item is PassportDocument -> {
                        R.layout.item_passport
                    }
                    item is PrescriptionDocument -> {
                        R.layout.item_prescription
                    }
                    item is ServiceDocument -> {
                        R.layout.item_services
                    }
                    item is VisaDocument -> {
                        R.layout.item_visa
                    }
                    else -> {
                        R.layout.item_visa
                    }
                }
            }

            override fun createHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                // Passes this activity as the handler, which is how item clicks reach the
                // callbacks below.
                return ViewHolderFactory.createViewHolder(view, viewType, this@ListDocumentsActivity)
            }
        }
        recyclerView.setAdapter(adapter)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_documents, menu)
        val item = menu.findItem(R.id.action_search)
        val searchView = item.actionView as SearchView
        // Wraps the hint in a white font tag so it renders white on the toolbar.
        searchView.queryHint = HtmlCompat.fromHtml("<font color = #ffffff>" + resources.getString(R.string.search_hint) + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        searchView.setOnQueryTextListener(this)
        // Hides the no-results label and redraws the list; returning false lets SearchView run its
        // default close handling.
        searchView.setOnCloseListener {
            textView.visibility = View.GONE
            recyclerView.adapter?.notifyDataSetChanged()
            false
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the guarded register in onStart.
        EventBus.getDefault().unregister(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // The home arrow acts like the back button.
            onBackPressed()
        } else if (id == R.id.addlist) {
            // Passes the current "document" kind, or an empty string when it is missing, so the
            // presenter knows which kind to add.
            presenter.showEmptyField(intent.getStringExtra("document") ?: "")
        }
        // Both handled and unhandled items still fall through to the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Undoes the presenter.setValue binding made in onResume.
        presenter.clear()
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Runs on every keystroke and always filters from documentList, not from the adapter's
        // current items, so widening a query brings back rows that an earlier, narrower query
        // removed.
        val filteredModelList = filterDocuments(newText)
        adapter.replaceItems(filteredModelList)
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Returning false leaves submit handling to the SearchView default, since filtering
        // already happens as text changes.
        return false
    }

    override fun onResume() {
        super.onResume()
        presenter.setValue(this)
        adapter.notifyDataSetChanged()
        // Resyncs the list and the placeholder each time the screen returns, after the presenter
        // is rebound.
        updatePlaceholderVisibility()
    }

    override fun onStart() {
        super.onStart()
        // onStart runs on every return to the foreground, but unregistering only happens in
        // onDestroy, so the check keeps EventBus from rejecting a second registration.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshRecyclerView(refresh: Any) {
        // Replaces documentList with the presenter's result, then points the adapter at the new
        // list.
        documentList = presenter.fetchDocuments(refresh, documentList)
        adapter.setItems(documentList as ArrayList<Any>)
    }

    fun filterDocuments(newText: String): ArrayList<Any> {
        val recyclerModelList = presenter.filterDocuments(documentList, newText)
        // The no-results label depends only on the filtered count: 0 shows it, any other count
        // hides it.
        if (recyclerModelList.size == 0) {
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
        }
        return recyclerModelList
    }

    override fun showPayload(document: Any) {
        presenter.showDocumentId(document)
    }

    override fun showWarning(action: Int, documentUuid: String) {
        CarInsuranceActivity.open(this@ListDocumentsActivity, action, documentUuid)
    }

    override fun showWarningPayload(document: Any) {
        // create() returns the AlertDialog itself, so this variable is the dialog that the buttons
        // later dismiss.
        val builder = AlertDialog.Builder(this@ListDocumentsActivity).create()
        builder.setTitle(getString(R.string.delete_title_dialog))
        builder.setMessage(getString(R.string.delete_message_dialog))
        builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok)) { _, _ ->
            presenter.removeDocument(document)
            (documentList as MutableList<Any>).remove(document)
            adapter.notifyDataSetChanged()
            updatePlaceholderVisibility()
            builder.dismiss()
        }
        // Cancel only closes the dialog and leaves both the stored document and documentList
        // unchanged.
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel)) { _, _ -> builder.dismiss() }
        builder.show()
    }

    override fun showErrorPayload(document: Any) {
        val intent = Intent(this@ListDocumentsActivity, PhotosActivity::class.java)
        // The presenter fills the intent with the document's extras before PhotosActivity starts.
        presenter.putDocumentExtras(document, intent)
        startActivity(intent)
    }

    override fun showError(action: Int, documentUuid: String) {
        // Like the callbacks above, this one forwards the action and uuid to a single activity:
        // VisaActivity here, OthersActivity, ServiciosActivity and DriverLicenseActivity below.
        VisaActivity.open(this@ListDocumentsActivity, action, documentUuid)
    }

    override fun onPageEvent(action: Int, documentUuid: String) {
        OthersActivity.open(this@ListDocumentsActivity, action, documentUuid)
    }

    override fun onSectionEvent(action: Int, documentUuid: String) {
        ServiciosActivity.open(this@ListDocumentsActivity, action, documentUuid)
    }

    override fun showMessage(action: Int, documentUuid: String) {
        DriverLicenseActivity.open(this@ListDocumentsActivity, action, documentUuid)
    }
}

/*
 * Counts the stored documents of each category off the UI thread and publishes the counts through
 * EventBus, with a progress dialog showing in the meantime. On execute, onPreExecute shows the
 * dialog, doInBackground queries each DAO on a worker thread, and onPostExecute closes the dialog
 * and posts a RefreshBadges event. The categories field carries the result between those last two
 * steps.
 */
package com.rallavik.documents;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.rallavik.documents.database.AppDatabase;
import com.rallavik.documents.events.RefreshBadges;
import com.rallavik.documents.model.DocumentSummary;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * None of the String arguments given to execute are read, and the String result is always null.
 */
public class DocumentCategoriesTask extends AsyncTask<String, Void, String> {

    private ProgressDialog progressDialog;
    private Context context;
    private ArrayList<DocumentSummary> categories= new ArrayList<>();

    public DocumentCategoriesTask(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(StringResourceIds.loading));
        // Neither back nor a touch outside closes the dialog. Only onPostExecute, or release when
        // the screen goes, dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected String doInBackground(String... args) {
        // The list is built on the worker thread and read in onPostExecute. It holds the eleven
        // entries below, in the order they are added.
        categories = new ArrayList<>();
        categories.clear();
        // add all categories
        categories.add(new DocumentSummary(context.getResources().getString(StringResourceIds.passports), AppDatabase.Companion.getPassportDao().count(), DrawableIds.ic_tasks));
        categories.add(new DocumentSummary(context.getResources().getString(StringResourceIds.visas),  AppDatabase.Companion.getVisaDao().count(), DrawableIds.ic_aircraft));
        categories.add(new DocumentSummary(context.getResources().getString(StringResourceIds.ines),  AppDatabase.Companion.getIneDao().count(), DrawableIds.ic_personal));
        categories.add(new DocumentSummary(context.getResources().getString(StringResourceIds.driver_licenses), AppDatabase.Companion.getDriverLicenseDao().count(), DrawableIds.ic_transit));
        categories.add(new DocumentSummary(context.getResources().getString(StringResourceIds.curp),  AppDatabase.Companion.getCurpDao().count(), DrawableIds.ic_todocategoryhumanresources));
        categories.add(new DocumentSummary(context.getResources().getString(StringResourceIds.card_insurance),  AppDatabase.Companion.getCarInsuranceDao().count(), DrawableIds.icos__custom_aseguradoras));
        categories.add(new DocumentSummary(context.getResources().getString(StringResourceIds.medico_insurance),  AppDatabase.Companion.getHealthInsuranceDao().count(), DrawableIds.ic_medical));
        categories.add(new DocumentSummary(context.getResources().getString(StringResourceIds.serviciosvarios),  AppDatabase.Companion.getInvoiceDao().count(), DrawableIds.ic_ico_facturas));
        categories.add(new DocumentSummary(context.getResources().getString(StringResourceIds.services),  AppDatabase.Companion.getServiceDao().count(), DrawableIds.ic_ico_pagoservicios));
        categories.add(new DocumentSummary(context.getResources().getString(StringResourceIds.medicos),  AppDatabase.Companion.getPrescriptionDao().count(), DrawableIds.ic_ico_recetamedica));
        categories.add(new DocumentSummary(context.getResources().getString(StringResourceIds.others),  AppDatabase.Companion.getOthersDao().count(), DrawableIds.ic_ico_otrosdocumentos));
        // The counts travel through the categories field, so this null return carries nothing.
        return null;
    }

    /**
     * Called when the screen that shows the dialog is destroyed: the dialog closes with it, and
     * the cancelled task posts no counts.
     */
    public void release() {
        // With false, a doInBackground already running is not interrupted: its queries still
        // finish.
        cancel(false);
        progressDialog.dismiss();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
    }



    @Override
    protected void onPostExecute(String string) {
        super.onPostExecute(string);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Posted on the UI thread once the dialog has closed, handing the list to RefreshBadges
        // subscribers.
        EventBus.getDefault().post(new RefreshBadges(categories));

    }
}

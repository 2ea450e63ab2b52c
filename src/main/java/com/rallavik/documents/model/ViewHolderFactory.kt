/*
 * Builds the RecyclerView holder that matches an item's layout and fills that holder's text views
 * from one kind of document. The adapter passes the inflated row view, its view type and a
 * DocumentEventHandler into createViewHolder. That method picks one of eleven nested holder
 * classes by comparing the view type with LayoutIds constants. Each holder looks up its TextViews
 * once, when it is built, and keeps them for every later bind. Its onItemSelected first hands the
 * whole document to the inherited bind, then copies the document's string fields into those views,
 * so a row shows the last document passed in.
 */
package com.rallavik.documents.model

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.documents.LayoutIds
import com.rallavik.documents.ViewIds
import com.rallavik.documents.adapter.BaseListAdapter
import com.rallavik.documents.adapter.ListItemViewHolder
import com.rallavik.documents.view.DocumentEventHandler

/**
 * Holds no state of its own, and nesting the holder classes here makes them reachable as
 * ViewHolderFactory.IneViewHolder and so on.
 */
object ViewHolderFactory {
    /**
     * The view type must be one of the LayoutIds values tested below, and itemView must be
     * inflated from that same layout, because each holder calls findViewById with ids from that
     * layout. For example, a viewType equal to LayoutIds.item_visa returns a VisaViewHolder, while
     * any other integer, such as 0, reaches the else branch. The listener is passed unchanged to
     * whichever holder is chosen.
     */
    fun createViewHolder(itemView: View, viewType: Int, listener: DocumentEventHandler<Any>): RecyclerView.ViewHolder {
        return when (viewType) {
            LayoutIds.item_ine -> IneViewHolder(itemView, listener)
            LayoutIds.item_curp -> CurpViewHolder(itemView, listener)
            LayoutIds.item_driver_license -> DriverLicenseViewHolder(itemView, listener)
            LayoutIds.item_passport -> PassportViewHolder(itemView, listener)
            LayoutIds.item_visa -> VisaViewHolder(itemView, listener)
            LayoutIds.item_car_insurance -> InsuranceViewHolder(itemView, listener)
            LayoutIds.item_health_insurance -> HealthInsuranceViewHolder(itemView, listener)
            LayoutIds.item_facturas_polizas -> InvoiceViewHolder(itemView, listener)
            LayoutIds.item_prescription -> PrescriptionViewHolder(itemView, listener)
            LayoutIds.item_services -> ServicesViewHolder(itemView, listener)
            LayoutIds.item_others -> OthersViewHolder(itemView, listener)
            // Unknown view types fall back to the CURP holder
            else -> CurpViewHolder(itemView, listener)
        }
    }

    /**
     * Shows an IneDocument. The type argument Any on ListItemViewHolder lets every holder take the
     * same listener type, while onItemSelected is typed to the concrete document.
     */
    class IneViewHolder(itemView: View, listener: DocumentEventHandler<Any>) :
        ListItemViewHolder<Any>(itemView, listener), BaseListAdapter.ItemListener<IneDocument> {

        /**
         * Looked up once when the holder is constructed; a recycled holder reuses these references
         * instead of searching the view tree on every bind.
         */
        private val ineNumberTextView: TextView = itemView.findViewById(ViewIds.num_ine)
        private val fullNameTextView: TextView = itemView.findViewById(ViewIds.full_name)
        private val genderTextView: TextView = itemView.findViewById(ViewIds.gender)
        private val addressTextView: TextView = itemView.findViewById(ViewIds.address)
        private val stateTextView: TextView = itemView.findViewById(ViewIds.state)
        private val districtTextView: TextView = itemView.findViewById(ViewIds.district)
        private val expeditionDateTextView: TextView = itemView.findViewById(ViewIds.expedition_date)
        private val expirationDateTextView: TextView = itemView.findViewById(ViewIds.expiration_date)

        /**
         * Called with the document for this row. The inherited bind runs first with the same
         * object, then each field is written to its view, replacing whatever a previously bound
         * document left there.
         */
        override fun onItemSelected(data: IneDocument) {
            super.bind(data)
            // View ids and field names do not line up one to one here: num_ine shows claveElector,
            // and the district view shows municipality.
            ineNumberTextView.text = data.claveElector
            fullNameTextView.text = data.fullName
            genderTextView.text = data.gender
            addressTextView.text = data.address
            stateTextView.text = data.state
            districtTextView.text = data.municipality
            expeditionDateTextView.text = data.expeditionDate
            expirationDateTextView.text = data.expirationDate
        }
    }

    /**
     * Shows a CurpDocument in three views. It is also the holder built for any unmatched view
     * type, so these three lookups run against whatever layout that row was inflated from.
     */
    class CurpViewHolder(itemView: View, listener: DocumentEventHandler<Any>) :
        ListItemViewHolder<Any>(itemView, listener), BaseListAdapter.ItemListener<CurpDocument> {

        private val curpTextView: TextView = itemView.findViewById(ViewIds.curp)
        private val fullNameTextView: TextView = itemView.findViewById(ViewIds.full_name)
        private val expeditionDateTextView: TextView = itemView.findViewById(ViewIds.expedition_date)

        override fun onItemSelected(data: CurpDocument) {
            super.bind(data)
            curpTextView.text = data.numCurp
            fullNameTextView.text = data.fullName
            expeditionDateTextView.text = data.expeditionDate
        }
    }

    /**
     * Shows a DriverLicenseDocument. It reuses the full_name, address and date ids found in other
     * layouts, so item_driver_license has to define those ids as well.
     */
    class DriverLicenseViewHolder(itemView: View, listener: DocumentEventHandler<Any>) :
        ListItemViewHolder<Any>(itemView, listener), BaseListAdapter.ItemListener<DriverLicenseDocument> {

        private val numFolioTextView: TextView = itemView.findViewById(ViewIds.num_folio)
        private val fullNameTextView: TextView = itemView.findViewById(ViewIds.full_name)
        private val addressTextView: TextView = itemView.findViewById(ViewIds.address)
        private val expeditionDateTextView: TextView = itemView.findViewById(ViewIds.expedition_date)
        private val expirationDateTextView: TextView = itemView.findViewById(ViewIds.expiration_date)
        private val typeLicenseTextView: TextView = itemView.findViewById(ViewIds.type_license)

        /**
         * Six fields are copied, ending with typeLicense into the type_license view.
         */
        override fun onItemSelected(data: DriverLicenseDocument) {
            super.bind(data)
            numFolioTextView.text = data.numFolio
            fullNameTextView.text = data.fullName
            addressTextView.text = data.address
            expeditionDateTextView.text = data.expeditionDate
            expirationDateTextView.text = data.expirationDate
            typeLicenseTextView.text = data.typeLicense
        }
    }

    /**
     * Shows a PassportDocument. The view id is ViewIds.bithday, while the document field read for
     * it is birthdate.
     */
    class PassportViewHolder(itemView: View, listener: DocumentEventHandler<Any>) :
        ListItemViewHolder<Any>(itemView, listener), BaseListAdapter.ItemListener<PassportDocument> {

        private val passportNumTextView = itemView.findViewById<TextView>(ViewIds.num_passport)
        private val fullNameTextView = itemView.findViewById<TextView>(ViewIds.full_name)
        private val nationalityTextView = itemView.findViewById<TextView>(ViewIds.nationality)
        private val bithdayTextView = itemView.findViewById<TextView>(ViewIds.bithday)
        private val genderTextView = itemView.findViewById<TextView>(ViewIds.gender)
        private val expeditionDateTextView = itemView.findViewById<TextView>(ViewIds.expedition_date)
        private val expirationDateTextView = itemView.findViewById<TextView>(ViewIds.expiration_date)

        /**
         * The passport number comes from numPassport and nationality from nationality, whereas
         * VisaViewHolder fills the same nationality id from a field named nationalidad.
         */
        override fun onItemSelected(data: PassportDocument) {
            super.bind(data)
            passportNumTextView.text = data.numPassport
            fullNameTextView.text = data.fullName
            nationalityTextView.text = data.nationality
            bithdayTextView.text = data.birthdate
            genderTextView.text = data.gender
            expeditionDateTextView.text = data.expeditionDate
            expirationDateTextView.text = data.expirationDate
        }
    }

    /**
     * Shows a VisaDocument with the same seven-view shape as the passport holder; it differs in
     * the number id, num_visa, and in the nationality field it reads.
     */
    class VisaViewHolder(itemView: View, listener: DocumentEventHandler<Any>) :
        ListItemViewHolder<Any>(itemView, listener), BaseListAdapter.ItemListener<VisaDocument> {

        private val visaNumTextView = itemView.findViewById<TextView>(ViewIds.num_visa)
        private val fullNameTextView = itemView.findViewById<TextView>(ViewIds.full_name)
        private val nationalityTextView = itemView.findViewById<TextView>(ViewIds.nationality)
        private val bithdayTextView = itemView.findViewById<TextView>(ViewIds.bithday)
        private val genderTextView = itemView.findViewById<TextView>(ViewIds.gender)
        private val expeditionDateTextView = itemView.findViewById<TextView>(ViewIds.expedition_date)
        private val expirationDateTextView = itemView.findViewById<TextView>(ViewIds.expiration_date)

        override fun onItemSelected(data: VisaDocument) {
            super.bind(data)
            visaNumTextView.text = data.numVisa
            fullNameTextView.text = data.fullName
            // The field read here is nationalidad, not nationality as in PassportDocument.
            nationalityTextView.text = data.nationalidad
            bithdayTextView.text = data.birthdate
            genderTextView.text = data.gender
            expeditionDateTextView.text = data.expeditionDate
            expirationDateTextView.text = data.expirationDate
        }
    }

    /**
     * Shows a CarInsuranceDocument for the item_car_insurance layout. The class name differs from
     * the layout name, so trace it by layout id.
     */
    class InsuranceViewHolder(itemView: View, listener: DocumentEventHandler<Any>) :
        ListItemViewHolder<Any>(itemView, listener), BaseListAdapter.ItemListener<CarInsuranceDocument> {

        private val policyNumberTextView: TextView = itemView.findViewById(ViewIds.num_poliza)
        private val insuranceCompanyTextView: TextView = itemView.findViewById(ViewIds.insurance_company)
        private val carModelTextView: TextView = itemView.findViewById(ViewIds.car_model)
        private val carYearTextView: TextView = itemView.findViewById(ViewIds.car_year)
        private val expeditionDateTextView: TextView = itemView.findViewById(ViewIds.expedition_date)
        private val expirationDateTextView: TextView = itemView.findViewById(ViewIds.expiration_date)

        override fun onItemSelected(data: CarInsuranceDocument) {
            super.bind(data)
            policyNumberTextView.text = data.numPoliza
            insuranceCompanyTextView.text = data.insuranceCompany
            carModelTextView.text = data.carModel
            // carYear is set as text exactly as the document holds it; no formatting happens here.
            carYearTextView.text = data.carYear
            expeditionDateTextView.text = data.expeditionDate
            expirationDateTextView.text = data.expirationDate
        }
    }

    /**
     * Shows a HealthInsuranceDocument. It has two policy views, policy and policy_number, and each
     * is fed from a different field.
     */
    class HealthInsuranceViewHolder(itemView: View, listener: DocumentEventHandler<Any>) :
        ListItemViewHolder<Any>(itemView, listener), BaseListAdapter.ItemListener<HealthInsuranceDocument> {

        private val policyTextView: TextView = itemView.findViewById(ViewIds.policy)
        private val companyTextView: TextView = itemView.findViewById(ViewIds.company)
        private val policyNumberTextView: TextView = itemView.findViewById(ViewIds.policy_number)
        private val insuranceTypeTextView: TextView = itemView.findViewById(ViewIds.insurance_type)
        private val expeditionDateTextView: TextView = itemView.findViewById(ViewIds.expedition_date)
        private val expirationDateTextView: TextView = itemView.findViewById(ViewIds.expiration_date)

        override fun onItemSelected(data: HealthInsuranceDocument) {
            super.bind(data)
            // The policy view receives nameInsure, while numPoliza goes to the policy_number view
            // below.
            policyTextView.text = data.nameInsure
            companyTextView.text = data.insuranceCompany
            policyNumberTextView.text = data.numPoliza
            insuranceTypeTextView.text = data.typeInsurance
            expeditionDateTextView.text = data.expeditionDate
            expirationDateTextView.text = data.expirationDate
        }
    }

    /**
     * Shows a FactDocument for rows whose view type is item_facturas_polizas.
     */
    class InvoiceViewHolder(itemView: View, listener: DocumentEventHandler<Any>) :
        ListItemViewHolder<Any>(itemView, listener), BaseListAdapter.ItemListener<FactDocument> {

        private val docNumberTextView: TextView = itemView.findViewById(ViewIds.num_document)
        private val conceptTextView: TextView = itemView.findViewById(ViewIds.concept)
        private val telephoneTextView: TextView = itemView.findViewById(ViewIds.telephone)
        private val maintenanceDateTextView: TextView = itemView.findViewById(ViewIds.maintenance_date)
        private val expeditionDateTextView: TextView = itemView.findViewById(ViewIds.expedition_date)
        private val expirationDateTextView: TextView = itemView.findViewById(ViewIds.expiration_date)

        override fun onItemSelected(data: FactDocument) {
            super.bind(data)
            docNumberTextView.text = data.numDocument
            conceptTextView.text = data.concept
            telephoneTextView.text = data.tel
            // mantDate fills the maintenance_date view and, like the other dates in these holders,
            // is shown as stored.
            maintenanceDateTextView.text = data.mantDate
            expeditionDateTextView.text = data.expeditionDate
            expirationDateTextView.text = data.expirationDate
        }
    }

    /**
     * Shows a PrescriptionDocument. The phoneTextView id is shared with the services and others
     * layouts, so each of those layouts must define it.
     */
    class PrescriptionViewHolder(itemView: View, listener: DocumentEventHandler<Any>) :
        ListItemViewHolder<Any>(itemView, listener), BaseListAdapter.ItemListener<PrescriptionDocument> {

        private val doctorTextView = itemView.findViewById<TextView>(ViewIds.doctorTextView)
        private val diagnosisTextView = itemView.findViewById<TextView>(ViewIds.diagnosisTextView)
        private val phoneTextView = itemView.findViewById<TextView>(ViewIds.phoneTextView)
        private val doseTextView = itemView.findViewById<TextView>(ViewIds.doseTextView)
        private val dateTextView = itemView.findViewById<TextView>(ViewIds.dateTextView)

        /**
         * medico, diagnostico, tel, dosis and fecha go to the doctor, diagnosis, phone, dose and
         * date views, in that order.
         */
        override fun onItemSelected(data: PrescriptionDocument) {
            super.bind(data)
            doctorTextView.text = data.medico
            diagnosisTextView.text = data.diagnostico
            phoneTextView.text = data.tel
            doseTextView.text = data.dosis
            dateTextView.text = data.fecha
        }
    }

    /**
     * Shows a ServiceDocument using five ids that are all named after their views, including the
     * shared phoneTextView.
     */
    class ServicesViewHolder(itemView: View, listener: DocumentEventHandler<Any>) :
        ListItemViewHolder<Any>(itemView, listener), BaseListAdapter.ItemListener<ServiceDocument> {

        private val serviceTextView = itemView.findViewById<TextView>(ViewIds.serviceTextView)
        private val contractTextView = itemView.findViewById<TextView>(ViewIds.contractTextView)
        private val phoneTextView = itemView.findViewById<TextView>(ViewIds.phoneTextView)
        private val clientNumberTextView = itemView.findViewById<TextView>(ViewIds.clientNumberTextView)
        private val deviceTextView = itemView.findViewById<TextView>(ViewIds.deviceTextView)

        /**
         * Every call writes all five views, so no value from an earlier ServiceDocument stays on a
         * recycled row.
         */
        override fun onItemSelected(data: ServiceDocument) {
            super.bind(data)
            serviceTextView.text = data.servicio
            contractTextView.text = data.numContract
            phoneTextView.text = data.tel
            clientNumberTextView.text = data.numClient
            deviceTextView.text = data.numDevice
        }
    }

    /**
     * Shows an OtherDocument in three views: description, url and phone.
     */
    class OthersViewHolder(itemView: View, listener: DocumentEventHandler<Any>) :
        ListItemViewHolder<Any>(itemView, listener), BaseListAdapter.ItemListener<OtherDocument> {

        private val descriptionTextView = itemView.findViewById<TextView>(ViewIds.descTextView)
        private val urlTextView = itemView.findViewById<TextView>(ViewIds.urlTextView)
        private val phoneTextView = itemView.findViewById<TextView>(ViewIds.phoneTextView)

        override fun onItemSelected(data: OtherDocument) {
            super.bind(data)
            descriptionTextView.text = data.description
            // The url is set as plain text; nothing here makes it clickable or checks its form.
            urlTextView.text = data.url
            phoneTextView.text = data.tel
        }
    }
}

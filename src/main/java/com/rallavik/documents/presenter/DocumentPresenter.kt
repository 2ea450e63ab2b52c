/*
 * Routes work for eleven document types through chains of runtime type checks, so a caller can
 * pass an untyped value and get the action that fits it. Add events put their payload into an
 * in-memory list. Update events replace that list with a fresh read from the matching DAO on
 * AppDatabase. Document objects can also be deleted, packed into an Intent, filtered by text or
 * reported to the view handler. Handler calls go through the inherited nullable value with safe
 * calls, so they are skipped while no handler is set.
 */
package com.rallavik.documents.presenter

import android.content.Intent
import com.rallavik.documents.database.AppDatabase
import com.rallavik.documents.events.AddCarInsurance
import com.rallavik.documents.events.AddCurp
import com.rallavik.documents.events.AddDriverLicense
import com.rallavik.documents.events.AddFacturas
import com.rallavik.documents.events.AddHealthInsurance
import com.rallavik.documents.events.AddIne
import com.rallavik.documents.events.AddOtros
import com.rallavik.documents.events.AddPassport
import com.rallavik.documents.events.AddRecetas
import com.rallavik.documents.events.AddServicios
import com.rallavik.documents.events.AddVisa
import com.rallavik.documents.events.UpdateCarInsurance
import com.rallavik.documents.events.UpdateCurp
import com.rallavik.documents.events.UpdateDriverLicense
import com.rallavik.documents.events.UpdateFacturas
import com.rallavik.documents.events.UpdateHealthInsurance
import com.rallavik.documents.events.UpdateIne
import com.rallavik.documents.events.UpdateOtros
import com.rallavik.documents.events.UpdatePassport
import com.rallavik.documents.events.UpdateRecetas
import com.rallavik.documents.events.UpdateServicios
import com.rallavik.documents.events.UpdateVisa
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
import com.rallavik.documents.model.VisaDocument
import com.rallavik.documents.view.DocumentEventHandler

/**
 * Holds a DocumentEventHandler<Any> through ValueHolder and declares no fields of its own, so
 * every list it works on is passed in or returned.
 */
class DocumentPresenter: ValueHolder<DocumentEventHandler<Any>>() {

    /**
     * Unwraps an add event and appends its payload to documentList in place. Nothing is returned,
     * so the caller sees the change only through the same list object. The list is cast to
     * MutableList, so the caller has to pass one that supports add. A value of any other type,
     * including a bare document, leaves the list unchanged.
     */
    fun addDocumentValue(document: Any, documentList: List<Any>) {
        // Only the event's wrapped field is added, never the event object itself, so the list
        // holds payloads rather than events.
        if (document is AddCarInsurance) {
            (documentList as MutableList<Any>).add(document.carInsurance)
        } else if (document is AddCurp) {
            (documentList as MutableList<Any>).add(document.curp)
        } else if (document is AddDriverLicense) {
            (documentList as MutableList<Any>).add(document.driverLicense)
        } else if (document is AddHealthInsurance) {
            (documentList as MutableList<Any>).add(document.healthInsurance)
        } else if (document is AddIne) {
            (documentList as MutableList<Any>).add(document.ine)
        } else if (document is AddOtros) {
            (documentList as MutableList<Any>).add(document.other)
        } else if (document is AddServicios) {
            (documentList as MutableList<Any>).add(document.service)
        } else if (document is AddPassport) {
            (documentList as MutableList<Any>).add(document.passport)
        } else if (document is AddFacturas) {
            (documentList as MutableList<Any>).add(document.fact)
        } else if (document is AddRecetas) {
            (documentList as MutableList<Any>).add(document.prescription)
        } else if (document is AddVisa) {
            (documentList as MutableList<Any>).add(document.visa)
        }
    }

    /**
     * Deletes the document through the DAO that matches its runtime type. A value of any other
     * type, such as an add event, causes no call. Only the database is touched, so dropping the
     * item from a displayed list is left to the caller, for example by reloading through
     * fetchDocuments.
     */
    fun removeDocument(document: Any) {
        if (document is CarInsuranceDocument) {
            AppDatabase.carInsuranceDao.delete(document)
        } else if (document is CurpDocument) {
            AppDatabase.curpDao.delete(document)
        } else if (document is DriverLicenseDocument) {
            AppDatabase.driverLicenseDao.delete(document)
        } else if (document is HealthInsuranceDocument) {
            AppDatabase.healthInsuranceDao.delete(document)
        } else if (document is IneDocument) {
            AppDatabase.ineDao.delete(document)
        } else if (document is OtherDocument) {
            AppDatabase.othersDao.delete(document)
        } else if (document is ServiceDocument) {
            AppDatabase.serviceDao.delete(document)
        } else if (document is PassportDocument) {
            AppDatabase.passportDao.delete(document)
        } else if (document is FactDocument) {
            // FactDocument rows are deleted through invoiceDao, and fetchDocuments reads them back
            // through the same DAO for UpdateFacturas.
            AppDatabase.invoiceDao.delete(document)
        } else if (document is PrescriptionDocument) {
            AppDatabase.prescriptionDao.delete(document)
        } else if (document is VisaDocument) {
            AppDatabase.visaDao.delete(document)
        }

    }

    /**
     * Sends the document's uuid to the handler method assigned to its type, always with 1 as the
     * first argument. showEmptyField calls the same per-type methods with 0 and an empty string
     * instead. A document whose uuid is null, or a value of an unlisted type, produces no call.
     */
    fun showDocumentId(document: Any) {
        if (document is CarInsuranceDocument) {
            val id = document.uuid
            // Copying the uuid into a local val lets the null check smart-cast it, so the handler
            // receives a non-null value.
            if (id != null) {
                // showWarning serves CarInsuranceDocument here and the "carInsurance" key in
                // showEmptyField, so changing one pairing means changing both; the same holds for
                // every other type.
                value?.showWarning(1, id)
            }
        } else if (document is CurpDocument) {
            val id = document.uuid
            if (id != null) {
                value?.onLoadEvent(1, id)
            }
        } else if (document is DriverLicenseDocument) {
            val id = document.uuid
            if (id != null) {
                value?.showMessage(1, id)
            }
        } else if (document is HealthInsuranceDocument) {
            val id = document.uuid
            if (id != null) {
                value?.onResetEvent(1, id)
            }
        } else if (document is IneDocument) {
            val id = document.uuid
            if (id != null) {
                value?.onSaveEvent(1, id)
            }
        } else if (document is OtherDocument) {
            val id = document.uuid
            if (id != null) {
                value?.onPageEvent(1, id)
            }
        } else if (document is ServiceDocument) {
            val id = document.uuid
            if (id != null) {
                value?.onSectionEvent(1, id)
            }
        } else if (document is FactDocument) {
            val id = document.uuid
            if (id != null) {
                value?.onLayoutEvent(1, id)
            }
        } else if (document is PassportDocument) {
            val id = document.uuid
            if (id != null) {
                value?.onRenderEvent(1, id)
            }
        } else if (document is PrescriptionDocument) {
            val id = document.uuid
            if (id != null) {
                value?.onCloseEvent(1, id)
            }
        } else if (document is VisaDocument) {
            val id = document.uuid
            if (id != null) {
                value?.showError(1, id)
            }
        }
    }

    /**
     * Tags the intent with a numeric typeDocument code and the uuid under a key specific to the
     * type, so whoever reads the intent gets both the kind and the identity. Each of the eleven
     * types has its own code: passport 1, visa 2, ine 3, driver license 4, curp 5, car insurance
     * 6, health insurance 7, fact 8, service 9, prescription 10 and other 11. A value of an
     * unlisted type leaves the intent untouched.
     */
    fun putDocumentExtras(document: Any, intent: Intent) {
        if (document is CarInsuranceDocument) {
            // Both extras are written together for every matched type, so a reader that finds
            // typeDocument 6 can look up carInsuranceId.
            intent.putExtra("typeDocument", 6)
            intent.putExtra("carInsuranceId", document.uuid)
        } else if (document is CurpDocument) {
            intent.putExtra("typeDocument", 5)
            intent.putExtra("curpId", document.uuid)
        } else if (document is DriverLicenseDocument) {
            intent.putExtra("typeDocument", 4)
            intent.putExtra("driverLicenseId", document.uuid)
        } else if (document is HealthInsuranceDocument) {
            intent.putExtra("typeDocument", 7)
            // Extras are matched by exact string, so a reader has to use healtInsuranceId exactly
            // as written here.
            intent.putExtra("healtInsuranceId", document.uuid)
        } else if (document is IneDocument) {
            intent.putExtra("typeDocument", 3)
            intent.putExtra("ineId", document.uuid)
        } else if (document is OtherDocument) {
            intent.putExtra("typeDocument", 11)
            intent.putExtra("otherId", document.uuid)
        } else if (document is ServiceDocument) {
            intent.putExtra("typeDocument", 9)
            intent.putExtra("serviceId", document.uuid)
        } else if (document is FactDocument) {
            intent.putExtra("typeDocument", 8)
            intent.putExtra("factId", document.uuid)
        } else if (document is PassportDocument) {
            intent.putExtra("typeDocument", 1)
            intent.putExtra("passportId", document.uuid)
        } else if (document is PrescriptionDocument) {
            intent.putExtra("typeDocument", 10)
            intent.putExtra("prescriptionId", document.uuid)
        } else if (document is VisaDocument) {
            intent.putExtra("typeDocument", 2)
            intent.putExtra("visaId", document.uuid)
        }
    }

    /**
     * Returns the whole table for the type named by an update event, read from the matching DAO.
     * For any other refresh value it returns documentList itself. The result takes the place of
     * the old list rather than being merged with it.
     */
    fun fetchDocuments(refresh: Any, documentList: List<Any>): List<Any> {
        // Starting from the passed list makes an unrecognised refresh value a no-op that hands
        // back the same list object.
        var documents = documentList
        if (refresh is UpdateCarInsurance) {
            documents = AppDatabase.carInsuranceDao.getAll()
        } else if (refresh is UpdateCurp) {
            documents = AppDatabase.curpDao.getAll()
        } else if (refresh is UpdateDriverLicense) {
            documents = AppDatabase.driverLicenseDao.getAll()
        } else if (refresh is UpdateHealthInsurance) {
            documents = AppDatabase.healthInsuranceDao.getAll()
        } else if (refresh is UpdateIne) {
            documents = AppDatabase.ineDao.getAll()
        } else if (refresh is UpdateOtros) {
            documents = AppDatabase.othersDao.getAll()
        } else if (refresh is UpdateServicios) {
            documents = AppDatabase.serviceDao.getAll()
        } else if (refresh is UpdatePassport) {
            documents = AppDatabase.passportDao.getAll()
        } else if (refresh is UpdateFacturas) {
            documents = AppDatabase.invoiceDao.getAll()
        } else if (refresh is UpdateRecetas) {
            documents = AppDatabase.prescriptionDao.getAll()
        } else if (refresh is UpdateVisa) {
            documents = AppDatabase.visaDao.getAll()
        }

        // Example: an UpdateVisa refresh returns visaDao.getAll(), while an AddVisa event passed
        // here returns the given list unchanged.
        return documents
    }

    /**
     * Maps a key naming a document kind to the same handler method that showDocumentId uses for
     * that kind, passing 0 and an empty string in place of 1 and a uuid. Keys must match exactly
     * and case matters. An unknown key, such as "Visa" with a capital, calls nothing because the
     * when has no else branch.
     */
    fun showEmptyField(document: String) {
        when(document) {
            "carInsurance" -> {
                value?.showWarning(0, "")
            }
            "health" -> {
                value?.onResetEvent(0, "")
            }
            "factura" -> {
                // "factura" pairs with onLayoutEvent, the method used for FactDocument in
                // showDocumentId.
                value?.onLayoutEvent(0, "")
            }
            "others" -> {
                value?.onPageEvent(0, "")
            }
            "ine" -> {
                value?.onSaveEvent(0, "")
            }
            "curp" -> {
                value?.onLoadEvent(0, "")
            }
            "visa" -> {
                value?.showError(0, "")
            }
            "license" -> {
                // "license" pairs with showMessage, the method used for DriverLicenseDocument in
                // showDocumentId.
                value?.showMessage(0, "")
            }
            "prescription" -> {
                value?.onCloseEvent(0, "")
            }
            "passport" -> {
                value?.onRenderEvent(0, "")
            }
            "service" -> {
                value?.onSectionEvent(0, "")
            }
        }
    }

    // Keeps the documents whose two searchable fields, lowercased and joined by a space, contain the query
    fun filterDocuments(documentList: List<Any>, query: String): ArrayList<Any> {
        // A new list is built on each call, so documentList itself is never modified. Matched
        // items do have reset(false) called on them before they are added.
        val filteredList: ArrayList<Any> = arrayListOf()
        var documentDetails = ""
        // Items are visited in list order and kept in that order, and values of unlisted types are
        // skipped.
        documentList.forEach { item ->
            if (item is CarInsuranceDocument) {
                // The three branches cover both fields, only the first, or only the second being
                // non-null, and the joining space appears only when both are present. Example:
                // insuranceCompany "ABC" and numPoliza "X-12" give "abc x-12", which the query "C
                // X" matches once it is lowercased to "c x".
                if (item.insuranceCompany != null && item.numPoliza != null) {
                    documentDetails = "${item.insuranceCompany.toString().lowercase()} ${item.numPoliza.toString().lowercase()}"
                } else if (item.insuranceCompany != null && item.numPoliza == null) {
                    documentDetails = "${item.insuranceCompany.toString().lowercase()}"
                } else if (item.insuranceCompany == null && item.numPoliza != null) {
                    documentDetails = "${item.numPoliza.toString().lowercase()}"
                }
                // The query is lowercased as well, so matching ignores case on both sides. An
                // empty query is contained in every string, so it keeps every item of a listed
                // type.
                if (documentDetails.contains(query.lowercase())) {
                    // reset(false) runs only on items that matched, just before each one is added
                    // to the result.
                    item.reset(false)
                    filteredList.add(item)
                }
            } else if (item is CurpDocument) {
                if (item.fullName != null && item.numCurp != null) {
                    documentDetails = "${item.fullName.toString().lowercase()} ${item.numCurp.toString().lowercase()}"
                } else if (item.fullName != null && item.numCurp == null) {
                    documentDetails = "${item.fullName.toString().lowercase()}"
                } else if (item.fullName == null && item.numCurp != null) {
                    documentDetails = "${item.numCurp.toString().lowercase()}"
                }
                if (documentDetails.contains(query.lowercase())) {
                    item.reset(false)
                    filteredList.add(item)
                }
            } else if (item is DriverLicenseDocument) {
                if (item.numFolio != null && item.fullName != null) {
                    documentDetails = "${item.numFolio.toString().lowercase()} ${item.fullName.toString().lowercase()}"
                } else if (item.numFolio != null && item.fullName == null) {
                    documentDetails = "${item.numFolio.toString().lowercase()}"
                } else if (item.numFolio == null && item.fullName != null) {
                    documentDetails = "${item.fullName.toString().lowercase()}"
                }
                if (documentDetails.contains(query.lowercase())) {
                    item.reset(false)
                    filteredList.add(item)
                }
            } else if (item is HealthInsuranceDocument) {
                if (item.nameInsure != null && item.insuranceCompany != null) {
                    documentDetails = "${item.nameInsure.toString().lowercase()} ${item.insuranceCompany.toString().lowercase()}"
                } else if (item.nameInsure != null && item.insuranceCompany == null) {
                    documentDetails = "${item.nameInsure.toString().lowercase()}"
                } else if (item.nameInsure == null && item.insuranceCompany != null) {
                    documentDetails = "${item.insuranceCompany.toString().lowercase()}"
                }
                if (documentDetails.contains(query.lowercase())) {
                    item.reset(false)
                    filteredList.add(item)
                }
            } else if (item is IneDocument) {
                // For IneDocument the second field is expirationDate, matched through its
                // toString() text, so a date query hits only when written in the exact form that
                // toString() produces.
                if (item.fullName != null && item.expirationDate != null) {
                    documentDetails = "${item.fullName.toString().lowercase()} ${item.expirationDate.toString().lowercase()}"
                } else if (item.fullName != null && item.expirationDate == null) {
                    documentDetails = "${item.fullName.toString().lowercase()}"
                } else if (item.fullName == null && item.expirationDate != null) {
                    documentDetails = "${item.expirationDate.toString().lowercase()}"
                }
                if (documentDetails.contains(query.lowercase())) {
                    item.reset(false)
                    filteredList.add(item)
                }
            } else if (item is OtherDocument) {
                // OtherDocument is searched by description and url, so a fragment of the link text
                // is enough to match.
                if (item.description != null && item.url != null) {
                    documentDetails = "${item.description.toString().lowercase()} ${item.url.toString().lowercase()}"
                } else if (item.description != null && item.url == null) {
                    documentDetails = "${item.description.toString().lowercase()}"
                } else if (item.description == null && item.url != null) {
                    documentDetails = "${item.url.toString().lowercase()}"
                }
                if (documentDetails.contains(query.lowercase())) {
                    item.reset(false)
                    filteredList.add(item)
                }
            } else if (item is ServiceDocument) {
                // For ServiceDocument, numClient comes first in the joined text, so a query
                // spanning both fields has to give the client number, a space, then servicio.
                if (item.numClient != null && item.servicio != null) {
                    documentDetails = "${item.numClient.toString().lowercase()} ${item.servicio.toString().lowercase()}"
                } else if (item.numClient != null && item.servicio == null) {
                    documentDetails = "${item.numClient.toString().lowercase()}"
                } else if (item.numClient == null && item.servicio != null) {
                    documentDetails = "${item.servicio.toString().lowercase()}"
                }
                if (documentDetails.contains(query.lowercase())) {
                    item.reset(false)
                    filteredList.add(item)
                }
            } else if (item is PassportDocument) {
                // Passport, driver license and visa put their number before fullName, while curp
                // puts fullName first. The order matters only for queries that cross the joining
                // space.
                if (item.numPassport != null && item.fullName != null) {
                    documentDetails = "${item.numPassport.toString().lowercase()} ${item.fullName.toString().lowercase()}"
                } else if (item.numPassport != null && item.fullName == null) {
                    documentDetails = "${item.numPassport.toString().lowercase()}"
                } else if (item.numPassport == null && item.fullName != null) {
                    documentDetails = "${item.fullName.toString().lowercase()}"
                }
                if (documentDetails.contains(query.lowercase())) {
                    item.reset(false)
                    filteredList.add(item)
                }
            } else if (item is FactDocument) {
                if (item.numDocument != null && item.concept != null) {
                    documentDetails = "${item.numDocument.toString().lowercase()} ${item.concept.toString().lowercase()}"
                } else if (item.numDocument != null && item.concept == null) {
                    documentDetails = "${item.numDocument.toString().lowercase()}"
                } else if (item.numDocument == null && item.concept != null) {
                    documentDetails = "${item.concept.toString().lowercase()}"
                }
                if (documentDetails.contains(query.lowercase())) {
                    item.reset(false)
                    filteredList.add(item)
                }
            } else if (item is PrescriptionDocument) {
                if (item.medico != null && item.diagnostico != null) {
                    documentDetails = "${item.medico.toString().lowercase()} ${item.diagnostico.toString().lowercase()}"
                } else if (item.medico != null && item.diagnostico == null) {
                    documentDetails = "${item.medico.toString().lowercase()}"
                } else if (item.medico == null && item.diagnostico != null) {
                    documentDetails = "${item.diagnostico.toString().lowercase()}"
                }
                if (documentDetails.contains(query.lowercase())) {
                    item.reset(false)
                    filteredList.add(item)
                }
            } else if (item is VisaDocument) {
                if (item.numVisa != null && item.fullName != null) {
                    documentDetails = "${item.numVisa.toString().lowercase()} ${item.fullName.toString().lowercase()}"
                } else if (item.numVisa != null && item.fullName == null) {
                    documentDetails = "${item.numVisa.toString().lowercase()}"
                } else if (item.numVisa == null && item.fullName != null) {
                    documentDetails = "${item.fullName.toString().lowercase()}"
                }
                if (documentDetails.contains(query.lowercase())) {
                    item.reset(false)
                    filteredList.add(item)
                }
            }
        }
        // The result is an ArrayList, so the caller can add or remove items, for example through
        // addDocumentValue, without touching documentList.
        return filteredList
    }
}

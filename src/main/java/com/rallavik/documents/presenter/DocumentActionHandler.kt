/*
 * Sends a document object to the DAO that matches its runtime type, then either inserts it or
 * stamps it with the given uuid and updates it. When the write succeeds, it posts an EventBus
 * event for that document kind and then calls a success method on the DocumentCallback held in the
 * inherited value. When the write fails, it posts nothing and calls a different callback method
 * instead. Every callback call goes through value?, so with no callback attached the database
 * write and any event still happen but nothing is notified. refresh and onCommand forward straight
 * to the callback and never touch storage.
 */
package com.rallavik.documents.presenter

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
import com.rallavik.documents.view.DocumentCallback
import org.greenrobot.eventbus.EventBus

/**
 * The DocumentCallback type argument fixes the type of the nullable value inherited from
 * ValueHolder, which every method here uses as its callback.
 */
class DocumentActionHandler : ValueHolder<DocumentCallback>() {

    /**
     * Action 0 inserts the document, action 1 assigns [uuid] to it and updates it.
     */
    fun applyAction(document: Any, uuid : String, action: Int) {

        // The branch is chosen by runtime type. An object matching none of the eleven document
        // classes falls through silently, with no database call, no event and no callback.
        when (document) {

            is CarInsuranceDocument -> {


                // The inner when has no else, so any action other than 0 or 1, such as 2 or -1,
                // does nothing at all for this document.
                when (action) {
                    // The uuid argument is not read on the insert path; only action 1 uses it.
                    0 -> {

                        // The DAO's Boolean result picks the outcome: true posts the add event and
                        // calls onPrimaryUpdate, false calls only onSecondaryEvent.
                        if (AppDatabase.carInsuranceDao.insert(document as CarInsuranceDocument)) {
                            // The add event carries the document, so subscribers receive the
                            // inserted object. The update events in this class are built with no
                            // arguments.
                            EventBus.getDefault().post(AddCarInsurance(document))
                            value?.onPrimaryUpdate()
                        } else {
                            // A failed insert posts no event, so subscribers see no change.
                            value?.onSecondaryEvent()
                        }
                    }
                    // The uuid is written onto the caller's object before the update runs, so it
                    // stays changed even when the update fails. For example, applyAction(doc,
                    // "abc", 1) sets doc.uuid to "abc" and then calls carInsuranceDao.update(doc).
                    1 -> {
                        (document as CarInsuranceDocument).uuid=uuid
                        // The update result chooses onFinalEvent on true or onIdleEvent on false,
                        // a separate pair from the two insert callbacks.
                        if (AppDatabase.carInsuranceDao.update(document)) {
                            EventBus.getDefault().post(UpdateCarInsurance())
                            value?.onFinalEvent()
                        } else {
                            value?.onIdleEvent()
                        }
                    }

                }

            }

            is CurpDocument -> {
                // This uses the same insert and update pattern as the car insurance branch, backed
                // by curpDao and the Curp events.
                when (action) {
                    0 -> {
                        if (AppDatabase.curpDao.insert(document as CurpDocument)) {
                            EventBus.getDefault().post(AddCurp(document))
                            value?.onPrimaryUpdate()
                        } else {
                            value?.onSecondaryEvent()
                        }
                    }
                    1 -> {
                        (document as CurpDocument).uuid=uuid
                        if (AppDatabase.curpDao.update(document)) {
                            EventBus.getDefault().post(UpdateCurp())
                            value?.onFinalEvent()
                        } else {
                            value?.onIdleEvent()
                        }
                    }


                }

            }

            is DriverLicenseDocument -> {
                // This follows the same pattern with driverLicenseDao and the DriverLicense
                // events.
                when (action) {
                    0 -> {
                        if (AppDatabase.driverLicenseDao.insert(document as DriverLicenseDocument)) {
                            EventBus.getDefault().post(AddDriverLicense(document))
                            value?.onPrimaryUpdate()
                        } else {
                            value?.onSecondaryEvent()
                        }
                    }
                    1 -> {
                        (document as DriverLicenseDocument).uuid=uuid
                        if (AppDatabase.driverLicenseDao.update(document)) {
                            EventBus.getDefault().post(UpdateDriverLicense())
                            value?.onFinalEvent()
                        } else {
                            value?.onIdleEvent()
                        }
                    }


                }

            }

            is FactDocument -> {

                // FactDocument is stored through invoiceDao, and its events are the Facturas pair.
                when (action) {
                    0 -> {
                        if (AppDatabase.invoiceDao.insert(document as FactDocument)) {
                            EventBus.getDefault().post(AddFacturas(document))
                            value?.onPrimaryUpdate()
                        } else {
                            value?.onSecondaryEvent()
                        }
                    }

                    // As in every branch, the uuid is assigned before the DAO update is attempted.
                    1 -> {
                        (document as FactDocument).uuid=uuid
                        if (AppDatabase.invoiceDao.update(document)) {
                            EventBus.getDefault().post(UpdateFacturas())
                            value?.onFinalEvent()
                        } else {
                            value?.onIdleEvent()
                        }
                    }

                }

            }

            is HealthInsuranceDocument -> {

                // Health insurance documents follow the same pattern through healthInsuranceDao.
                when (action) {
                    0 -> {
                        if (AppDatabase.healthInsuranceDao.insert(document as HealthInsuranceDocument)) {
                            EventBus.getDefault().post(AddHealthInsurance(document))
                            value?.onPrimaryUpdate()
                        } else {
                            value?.onSecondaryEvent()
                        }
                    }
                    1 -> {

                        (document as HealthInsuranceDocument).uuid=uuid
                        if (AppDatabase.healthInsuranceDao.update(document)) {
                            EventBus.getDefault().post(UpdateHealthInsurance())
                            value?.onFinalEvent()
                        } else {
                            value?.onIdleEvent()
                        }
                    }

                }

            }

            is IneDocument -> {

                // Ine documents follow the same pattern through ineDao and the Ine events.
                when (action) {
                    0 -> {
                        if (AppDatabase.ineDao.insert(document as IneDocument)) {
                            EventBus.getDefault().post(AddIne(document))
                            value?.onPrimaryUpdate()
                        } else {
                            value?.onSecondaryEvent()
                        }
                    }
                    1 -> {
                        (document as IneDocument).uuid=uuid
                        if (AppDatabase.ineDao.update(document)) {
                            EventBus.getDefault().post(UpdateIne())
                            value?.onFinalEvent()
                        } else {
                            value?.onIdleEvent()
                        }
                    }

                }

            }

            is OtherDocument -> {

                // OtherDocument is stored through othersDao and announced with the Otros events.
                when (action) {
                    0 -> {
                        if (AppDatabase.othersDao.insert(document as OtherDocument)) {
                            EventBus.getDefault().post(AddOtros(document))
                            value?.onPrimaryUpdate()
                        } else {
                            value?.onSecondaryEvent()
                        }
                    }

                    1 -> {
                        (document as OtherDocument).uuid=uuid
                        if (AppDatabase.othersDao.update(document)) {
                            EventBus.getDefault().post(UpdateOtros())
                            value?.onFinalEvent()
                        } else {
                            value?.onIdleEvent()
                        }
                    }

                }

            }

            is PrescriptionDocument -> {

                // PrescriptionDocument goes through prescriptionDao, and its events are the
                // Recetas pair.
                when (action) {
                    0 -> {
                        if (AppDatabase.prescriptionDao.insert(document as PrescriptionDocument)) {
                            EventBus.getDefault().post(AddRecetas(document))
                            value?.onPrimaryUpdate()
                        } else {
                            value?.onSecondaryEvent()
                        }
                    }

                    1 -> {

                        (document as PrescriptionDocument).uuid=uuid
                        if (AppDatabase.prescriptionDao.update(document)) {
                            EventBus.getDefault().post(UpdateRecetas())

                            value?.onFinalEvent()
                        } else {
                            value?.onIdleEvent()
                        }
                    }

                }

            }

            is ServiceDocument -> {

                // ServiceDocument goes through serviceDao and posts the Servicios events.
                when (action) {
                    0 -> {
                        if (AppDatabase.serviceDao.insert(document as ServiceDocument)) {
                            EventBus.getDefault().post(AddServicios(document))
                            value?.onPrimaryUpdate()
                        } else {
                            value?.onSecondaryEvent()
                        }
                    }


                    1 -> {

                        (document as ServiceDocument).uuid=uuid
                        if (AppDatabase.serviceDao.update(document)) {
                            EventBus.getDefault().post(UpdateServicios())
                            value?.onFinalEvent()
                        } else {
                            value?.onIdleEvent()
                        }
                    }

                }

            }

            is VisaDocument -> {

                // Visa documents follow the same pattern through visaDao.
                when (action) {
                    0 -> {
                        if (AppDatabase.visaDao.insert(document as VisaDocument)) {
                            // The also block posts AddVisa with the document as it. Its return
                            // value is not used, so the effect is the same as a direct post in the
                            // other branches.
                            document.also { EventBus.getDefault().post(AddVisa(it)) }

                            value?.onPrimaryUpdate()
                        } else {
                            value?.onSecondaryEvent()
                        }
                    }
                    1 -> {

                        (document as VisaDocument).uuid=uuid
                        if (AppDatabase.visaDao.update(document)) {
                            EventBus.getDefault().post(UpdateVisa())
                            value?.onFinalEvent()
                        } else {
                            value?.onIdleEvent()
                        }
                    }

                }

            }

            is PassportDocument -> {

                // Passport is the last type checked. Its handling matches the others, using
                // passportDao and the Passport events.
                when (action) {
                    0 -> {
                        if (AppDatabase.passportDao.insert(document as PassportDocument)) {
                            EventBus.getDefault().post(AddPassport(document))
                            value?.onPrimaryUpdate()
                        } else {
                            value?.onSecondaryEvent()
                        }
                    }

                    // On this path a false result from passportDao.update leaves the new uuid on
                    // the object and calls onIdleEvent.
                    1 -> {

                        (document as PassportDocument).uuid=uuid
                        if (AppDatabase.passportDao.update(document)) {
                            EventBus.getDefault().post(UpdatePassport())
                            value?.onFinalEvent()
                        } else {
                            value?.onIdleEvent()
                        }
                    }

                }

            }

        }
    }

    /**
     * refresh only tells the callback to run onGeneralEvent. It does nothing when no callback is
     * held.
     */
    fun refresh() {
        value?.onGeneralEvent()
    }

    /**
     * Only status 1 has a branch, which calls onFirstEvent. Every other status, including 0, is
     * ignored, and nothing happens either when value is null.
     */
    fun onCommand(status: Int) {

        when (status) {

            1 -> {
                value?.onFirstEvent()
            }

        }

    }

}

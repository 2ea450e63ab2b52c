/*
 * Shows the stored front and back photos of one saved document. onCreate inflates the layout, sets
 * up the toolbar and status bar through AppUtils, and binds the image and title views. It then
 * reads the integer "typeDocument" from the intent extras and hands it to showDocumentImages. That
 * method maps each type from 1 to 11 to one DAO and one id extra, loads the record and decodes its
 * stored byte arrays into bitmaps. The views must be bound before that call, which is why it runs
 * last in onCreate.
 */
package com.rallavik.documents

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.rallavik.documents.database.AppDatabase
import com.rallavik.documents.util.AppUtils

class PhotosActivity : AppCompatActivity() {

    /**
     * The three views are lateinit and only assigned in onCreate, so touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var frontImage: ImageView
    private lateinit var backImage: ImageView
    private lateinit var titleView: TextView

    /**
     * The toolbar home button also routes here from onOptionsItemSelected, so the back key and the
     * up arrow both end with finish().
     */
    override fun onBackPressed() {
        super.onBackPressed()
        this.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photos)

        // setSupportActionBar has to run before supportActionBar is read; otherwise
        // supportActionBar is null and the let block is skipped, leaving the title unset.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let { AppUtils.setupActionBar(it, getString(R.string.documents_photos)) }
        AppUtils.setupStatusBar(this)

        frontImage = findViewById(R.id.img_frontal)
        backImage = findViewById(R.id.img_reversa)
        titleView = findViewById(R.id.titleback)

        // With no extras at all, nothing is loaded. If the key is missing, getInt returns 0, which
        // matches no branch below, so the images keep whatever the layout gives them.
        intent.extras?.let {
            val type = it.getInt("typeDocument")
            showDocumentImages(type)
        }
    }

    /** Muestra las imágenes del documento segun el tipo**/
    private fun showDocumentImages(type: Int){
        // There is no else branch, so any type outside 1 to 11 leaves both image views and the
        // title untouched.
        when (type) {
            1 -> {
                // Each branch reads its own id key, so the caller must pass the key that matches
                // the type; for example, type 1 needs "passportId" and type 8 needs "factId".
                val passportId = intent?.extras?.getString("passportId")
                val d = AppDatabase.passportDao.findById(passportId)

                // If no record is found or a byte array is null, setImageBitmap receives null and
                // the view shows no image.
                frontImage.setImageBitmap(d?.imgFrontal?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })
                backImage.setImageBitmap(d?.imgTrasera?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })
            }
            2 -> {
                val visaId = intent?.extras?.getString("visaId")
                val d = AppDatabase.visaDao.findById(visaId)

                frontImage.setImageBitmap(d?.imgFrontal?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })
                backImage.setImageBitmap(d?.imgTrasera?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })
            }
            3 -> {
                val ineId = intent?.extras?.getString("ineId")
                val d = AppDatabase.ineDao.findById(ineId)

                frontImage.setImageBitmap(d?.imgFrontal?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })
                backImage.setImageBitmap(d?.imgTrasera?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })
            }
            4 -> {
                val driverLicenseId = intent?.extras?.getString("driverLicenseId")
                val d = AppDatabase.driverLicenseDao.findById(driverLicenseId)

                frontImage.setImageBitmap(d?.imgFrontal?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })
                backImage.setImageBitmap(d?.imgTrasera?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })
            }
            5 -> {
                val curpId = intent?.extras?.getString("curpId")
                val d = AppDatabase.curpDao.findById(curpId)

                frontImage.setImageBitmap(d?.imgFrontal?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })
                backImage.setImageBitmap(d?.imgTrasera?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })
            }
            6 -> {
                val carInsuranceId = intent?.extras?.getString("carInsuranceId")
                val d = AppDatabase.carInsuranceDao.findById(carInsuranceId)

                frontImage.setImageBitmap(d?.imgFrontal?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })
                backImage.setImageBitmap(d?.imgTrasera?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })
            }
            7 -> {
                val healtInsuranceId = intent?.extras?.getString("healtInsuranceId")
                val d = AppDatabase.healthInsuranceDao.findById(healtInsuranceId)

                frontImage.setImageBitmap(d?.imgFrontal?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })
                backImage.setImageBitmap(d?.imgTrasera?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })
            }
            8 -> {
                val factId = intent?.extras?.getString("factId")
                val d = AppDatabase.invoiceDao.findById(factId)

                frontImage.setImageBitmap(d?.imgFrontal?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })
                backImage.setImageBitmap(d?.imgTrasera?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })
            }
            9 -> {
                val serviceId = intent?.extras?.getString("serviceId")
                val d = AppDatabase.serviceDao.findById(serviceId)

                frontImage.setImageBitmap(d?.imgFrontal?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })
                backImage.setImageBitmap(d?.imgTrasera?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })
            }
            10 -> {
                val prescriptionId = intent?.extras?.getString("prescriptionId")
                val d = AppDatabase.prescriptionDao.findById(prescriptionId)

                frontImage.setImageBitmap(d?.imgFrontal?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })
                // Prescriptions keep only a front image, so the back view and its title are
                // hidden; GONE also frees their space in the layout.
                backImage.visibility = View.GONE
                titleView.visibility = View.GONE
            }

            11 -> {
                val otherId = intent?.extras?.getString("otherId")
                val d = AppDatabase.othersDao.findById(otherId)

                frontImage.setImageBitmap(d?.imgFrontal?.let { byteArray ->
                    AppUtils.bytesToBitmap(byteArray)
                })

                // Type 11 follows the same single-image rule as prescriptions and hides the back
                // view and its title.
                backImage.visibility = View.GONE
                titleView.visibility = View.GONE
            }
        }
    }

    /**
     * Only the home (up) item is handled, by going through onBackPressed; the result still comes
     * from super, so other items keep their default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}

/*
 * Fetches a QR token for the signed-in account's bare JID and an idt value, renders it into a
 * bitmap for the PhotoView, or asks the server to email the code. Both requests run only when
 * ChatUtils reports a connection and the account has a JID. Results return through ApiManager
 * callbacks and reach the view through the nullable view property, so they are skipped while no
 * view is set.
 */
package com.rallavik.messenger.contacts.qrcode

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.rallavik.messenger.contacts.photo.PhotoView
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.presentation.presenters.BasePresenter
import com.rallavik.messenger.utils.ChatUtils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class QrCodePresenter(private val sessionManager: SessionManager, private val apiManager: ApiManager): BasePresenter<PhotoView>() {

    /**
     * Progress is hidden only when loading ends, but the enabled state always follows the flag:
     * true enables the photo, false hides progress and disables it.
     */
    fun setLoading(loading: Boolean) {
        if(!loading) view?.hidePhotoProgress()
        view?.setPhotoEnabled(loading)
    }

    fun showInternetError(){
        this.view?.hidePhotoPicker()
    }

    fun showQrLoadError(){
        this.view?.showPhotoProgress()
    }

    /**
     * With no account or JID the request is skipped without any view update; only onQRCodeFailed
     * and the token overload of onQRCodeLoaded change the view.
     */
    fun loadQrCode(idt: Int) {
        if (ChatUtils.isNetworkConnected()) {
            this.sessionManager.account?.jid?.apply{
                this?.let{
                    apiManager.createQrCode(this.getBareJidString(), idt, object : ApiManager.QRCodeLoadedCallback {

                        override fun onQRCodeNotValid() {
                        }

                        override fun onQRCodeFailed() {
                            view?.showPhotoProgress()
                        }

                        override fun onQRCodeLoaded(jid: String?, id: Int) {
                        }

                        override fun onQRCodeLoaded(qrToken: String) {
                            // Render the token into a bitmap off the main thread. The presenter is the
                            // receiver: uiThread skips a receiver that was collected, and nothing else
                            // holds this callback once the answer is handled.
                            this@QrCodePresenter.doAsync {
                                val qrCodeWriter = MultiFormatWriter()
                                try {
                                    val dim = 500
                                    val bitMatrix = qrCodeWriter.encode(qrToken, BarcodeFormat.QR_CODE, dim, dim)
                                    // The loops use the matrix's own width and height, not dim, so
                                    // every pixel index stays inside the matrix.
                                    val width = bitMatrix.width
                                    val height = bitMatrix.height
                                    // RGB_565 stores two bytes per pixel and no alpha, so a 500 by
                                    // 500 bitmap takes 500,000 bytes.
                                    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                                    for (x in 0 until width) {
                                        for (y in 0 until height) {
                                            // Set modules become black and unset ones light grey;
                                            // at 500 square that is 250,000 setPixel calls on the
                                            // background thread.
                                            bmp.setPixel(
                                                x, y, if (bitMatrix.get(
                                                        x,
                                                        y
                                                    )
                                                ) Color.rgb(0, 0, 0) else Color.rgb(250, 250, 250)
                                            )
                                        }
                                    }
                                    uiThread {
                                        view?.setPhoto(bmp)
                                    }
                                } catch (ex: WriterException) {
                                    // An encoding failure is only logged, so the view keeps its
                                    // previous photo and gets no error.
                                    ex.printStackTrace()
                                }
                            }
                        }

                    })
                }
            }

        } else {
            showInternetError()
        }
    }

    /**
     * Uses the same network and JID guards as loadQrCode; a failure shows the photo picker, and a
     * success clears the photo without using the returned token.
     */
    fun sendQrCodeByEmail(idt: Int, email: String) {
        if (ChatUtils.isNetworkConnected()) {
            this.sessionManager.account?.jid?.apply {
                this?.let {
                    apiManager.sendQrCodeToEmail(idt, this.getBareJidString(), email, object : ApiManager.QRCodeSendToEmailCallback {

                        override fun onSendFailed() {
                            view?.showPhotoPicker()
                        }

                        override fun onSendSuccesfuly(qrToken:String) {
                           view?.clearPhoto()
                        }
                    })
                }
            }
        } else {
            showInternetError()
        }
    }

    fun release(){}

}

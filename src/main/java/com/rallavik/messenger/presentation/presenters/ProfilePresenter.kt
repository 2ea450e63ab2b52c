/*
 * Maps profile screen events to VoiceRecordView calls, reading and writing account data through
 * the SessionManager singleton. For a photo, onPhotoSelected reads the first picked file into
 * bytes, and uploadPhoto sends them through uploadAvatar, handing them to view.sendAudio only on
 * success. loadPhoto and onRefresh pass an already stored avatar down the same sendAudio path.
 * onNickNameChanged validates a nickname before saveNickName stores it. Every view call uses ?.,
 * so events do nothing while no view is attached.
 */
package com.rallavik.messenger.presentation.presenters

import app.media.model.MediaItem
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.view.VoiceRecordView
import com.rallavik.messenger.events.SessionManager
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class ProfilePresenter:BasePresenter<VoiceRecordView>() {
    fun onAvatarClick() {
        view?.showCancelHint()
    }

    fun onGalleryClick() {
        view?.resetTimer()
    }

    fun loadPhoto() {
        // Returns quietly when there is no account or the account has no avatar.
        val account = SessionManager.instance.account ?: return
        val imageData = account.avatar ?: return
        view?.sendAudio(imageData)
    }

    private fun saveNickName(nickName: String) {
        SessionManager.instance.updateNickname(nickName)
        view?.startTimer()
    }

    fun onSaveClick() {
        view?.hideKeyboard()
    }

    fun updateEmptyState() {
        // The view is locked while the stored nickname is empty: "" locks it and "a" unlocks it.
        view?.setLocked(SessionManager.instance.nickname.isEmpty())
    }

    fun onCameraClick() {
        view?.dismissDialog()
    }

    fun onCancelClick() {
        view?.showRecordButton()
    }

    fun onPhotoSelected(fileSelected: ArrayList<MediaItem>) {
        // The list must hold at least one item, since index 0 is read directly; an empty path goes
        // to showSendButton.
        if (fileSelected[0].path.isNotEmpty()) {
            var buf: FileInputStream? = null
            try {
                val file = File(fileSelected[0].path)
                // The buffer is sized to the file's length, and a single read call fills it.
                val bytes = ByteArray(file.length().toInt())

                buf = FileInputStream(file)
                buf.read(bytes)

                uploadPhoto(bytes)

            } catch (e: IOException) {
                // On an IOException nothing is uploaded; the finally block still closes the stream
                // if it was opened.
                e.printStackTrace()
                view?.showSendButton()
            } finally {
                try {
                    buf?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

        } else {
            view?.showSendButton()
        }
    }

    fun onRetryClick() {
        view?.dismissDialog()
    }

    fun onRefresh() {
        loadPhoto()
    }

    fun onBackPressed() {
        view?.hideSendButton()
    }

    fun onNickNameChanged(nickNameUser: String) {
        view?.hideRecording()
        // A whitespace-only name such as "  " counts as empty and shows an error; a valid name is
        // saved untrimmed.
        if (nickNameUser.trim().isNotEmpty()) {
            saveNickName(nickNameUser)
        } else {
            view?.showError()
            view?.showRecording()
        }
    }

    private fun uploadPhoto(byte: ByteArray) {
        // The view gets the bytes only when the callback reports true; false leaves the view
        // unchanged.
        SessionManager.instance.uploadAvatar(byte) { b ->
            if (b) {
                view?.sendAudio(byte)
            }
        }
    }
}

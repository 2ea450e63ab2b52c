/*
 * Collects today's chat log files from the app's external files directory, wraps each in a report
 * with the user's feedback text and device details, and uploads it to Firebase Storage.
 * Construction registers the presenter with the picker contract, start closes the picker, and
 * onFileChosen does the work: it scans for matching files and passes each report it builds to
 * uploadLog. uploadLog writes the report to a temporary file through appendLog, uploads that file,
 * and deletes it once the upload either succeeds or fails, opening the gallery only on success.
 */
package com.rallavik.messenger.presentation.presenters

import android.net.Uri
import com.google.firebase.storage.FirebaseStorage
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.attachment.picker.FilePickerContract
import com.rallavik.messenger.attachment.picker.FileSelectionView
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class FeedbackLogPresenter(val mView: FilePickerContract) : FileSelectionView
{
    init {
        // Registers this presenter with the contract as soon as it is constructed.
        mView.onResult(this)
    }

    override fun start() {
        mView.closePicker()
    }

    override fun onFileChosen(descriptionFeedback: String, infoAboutDevice: String) {
        mView.openDocuments()
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Reset per file, so each upload carries only its own file's text.
        var fullLog = ""
        ApplicationSingleton.getInstance().getExternalFilesDir(null)?.also { folder ->
            for (logFile in folder.listFiles()) {
                if (logFile.isFile && logFile.name.contains("-logs_chat")) {
                    // Keeps only files whose name before the first "-logs" equals today's date in
                    // US-locale yyyy-MM-dd form, so "<today>-logs_chat.txt" splits into "<today>"
                    // and "_chat.txt" and matches. Every matching file gets its own report and its
                    // own upload.
                    if (logFile.name.split("-logs")[0] == simpleDateFormat.format(Date())) {
                        val x: List<String> = File(logFile.absolutePath).bufferedReader(Charsets.UTF_8).readLines()

                        fullLog = "\n ---------------------------------------------------"
                        fullLog += "\n ************ DESCRIPCIÓN DEL USUARIO ***********"
                        fullLog += "\n $descriptionFeedback"
                        fullLog += "\n"
                        fullLog += "\n ************ INFORMACIÓN DEL DISPOSITIVO ***********"
                        fullLog += "\n  $infoAboutDevice"
                        fullLog += "\n ************ LOG DEL DÍA ***********"
                        fullLog += "\n"

                        for (log in x) {
                            fullLog += "\n$log"
                        }

                        fullLog += "\n ---------------------------------------------------"
                        uploadLog(fullLog)
                    }
                }
            }
        }
    }

    private fun appendLog(text: String): File
    {
        // Each report is written to its own file in the app's external files directory.
        val logFile = File(ApplicationSingleton.getInstance().getExternalFilesDir(null), "logs_chat_${UUID.randomUUID()}.txt")
        // The file is opened in append mode, but the random UUID in its name means each call
        // writes a new file. That name has no "-logs_chat" substring, so the scan in onFileChosen
        // never picks these files up.
        val fos = FileOutputStream(logFile,true)
        val buf = BufferedWriter(OutputStreamWriter(fos))
        buf.write("LOG:$text")
        buf.newLine()
        buf.close()
        fos.close()
        return logFile
    }

    private fun uploadLog(text: String)
    {
        val logFile = appendLog(text)
        val firebaseStorage = FirebaseStorage.getInstance()
        val storageReference = firebaseStorage.reference.child("logs/${UUID.randomUUID()}")

        val uploadTask = storageReference.putFile(Uri.fromFile(logFile))

        // Both listeners run asynchronously after putFile, and each one deletes the temporary
        // file, so it is removed whatever the upload's outcome.
        uploadTask.addOnSuccessListener {
            deleteLogFile(logFile)
            mView.openGallery()
        }
        uploadTask.addOnFailureListener {
            deleteLogFile(logFile)
        }
    }

    private fun deleteLogFile(file: File)
    {
        // Missing or empty files are left in place; files from appendLog always hold at least the
        // "LOG:" prefix, so they are not empty.
        if (file.exists() && file.length() > 0)
        {
            file.delete()
        }
    }
}

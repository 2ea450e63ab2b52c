// Stand-in for Firebase Storage (com.google.firebase:firebase-storage, not used here): the
// bucket is a local directory (system property "firebase.storage.dir", else
// <java.io.tmpdir>/firebase-storage); putFile copies the file there under the reference's path.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

class FirebaseStorage private constructor() {
    val reference: StorageReference
        get() = StorageReference(File(System.getProperty("firebase.storage.dir")
                ?: File(System.getProperty("java.io.tmpdir"), "firebase-storage").path))

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}

class StorageReference(private val file: File) {
    fun child(path: String): StorageReference = StorageReference(File(file, path))

    /** Copies a file: uri to this place; the task fails when the source cannot be read. */
    fun putFile(uri: Uri): Task<Uri> = try {
        file.parentFile?.mkdirs()
        File(uri.path ?: throw IllegalArgumentException("no path in $uri")).copyTo(file, true)
        Tasks.forResult(Uri.fromFile(file))
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

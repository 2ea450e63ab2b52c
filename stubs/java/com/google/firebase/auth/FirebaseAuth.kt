// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not used here): anonymous
// sign-in only, answered at once with a fresh anonymous user id.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    fun signInAnonymously(): Task<AuthResult> = Tasks.forResult(AuthResult(UUID.randomUUID().toString()))

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

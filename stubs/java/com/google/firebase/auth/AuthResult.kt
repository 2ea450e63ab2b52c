// Stand-in for Firebase Auth's sign-in result: the signed-in (anonymous) user id.
package com.google.firebase.auth

class AuthResult(val uid: String)

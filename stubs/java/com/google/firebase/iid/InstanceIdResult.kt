// Stand-in for Firebase's instance id result: the install's push token.
package com.google.firebase.iid

class InstanceIdResult(val token: String)

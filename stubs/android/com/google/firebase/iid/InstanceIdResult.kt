// Stand-in for firebase-iid's InstanceIdResult (see FirebaseInstanceId.kt): only the token, which the app reads.
package com.google.firebase.iid

interface InstanceIdResult {
    val token: String
}

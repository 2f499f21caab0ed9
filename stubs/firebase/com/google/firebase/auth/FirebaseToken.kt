// Stand-in for the Firebase Admin SDK's com.google.firebase.auth.FirebaseToken (a verified ID
// token), and SentEmail: an e-mail the Auth stand-in "sent", recorded instead of delivered.
package com.google.firebase.auth

class FirebaseToken internal constructor(val uid: String, val email: String?, val claims: Map<String, Any>)

data class SentEmail(val to: String, val kind: String, val link: String)

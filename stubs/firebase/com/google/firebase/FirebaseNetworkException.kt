// Stand-in for the Firebase SDK's com.google.firebase.FirebaseNetworkException (the stand-in makes
// no network call, so nothing raises it here).
package com.google.firebase

class FirebaseNetworkException(message: String) : Exception(message)

// Stand-in for the Firebase SDK's com.google.firebase.auth.FirebaseAuthException and the subclasses
// the app catches: FirebaseAuthInvalidUserException and FirebaseAuthWeakPasswordException.
package com.google.firebase.auth

open class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthWeakPasswordException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

// Stand-in for the Firebase SDK's com.google.firebase.FirebaseTooManyRequestsException.
package com.google.firebase

class FirebaseTooManyRequestsException(message: String) : Exception(message)

/*
 * Outcomes of profile-photo operations; only Failure carries data, a message string, beside four
 * singleton cases.
 */
package br.com.pelbevel.app

sealed class ProfilePhotoResult {
    object Success : ProfilePhotoResult()
    object TooLarge : ProfilePhotoResult()
    object InvalidFormat : ProfilePhotoResult()
    object SessionExpired : ProfilePhotoResult()
    data class Failure(val message: String) : ProfilePhotoResult()
}

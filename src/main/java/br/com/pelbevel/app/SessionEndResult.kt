/*
 * Possible outcomes of ending a session; only Failure carries a message for display.
 */
package br.com.pelbevel.app

sealed class SessionEndResult {
    object Success : SessionEndResult()
    object PatientNeverJoined : SessionEndResult()
    object NotReady : SessionEndResult()
    data class Failure(val message: String) : SessionEndResult()
}

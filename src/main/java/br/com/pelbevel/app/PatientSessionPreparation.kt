/*
 * Holds the topics and note a patient prepares for one session.
 */
package br.com.pelbevel.app

data class PatientSessionPreparation(
    val patientId: String,
    val sessionId: String,
    val topics: Set<String>,
    val note: String,
    val createdAt: Long,
    val updatedAt: Long
)

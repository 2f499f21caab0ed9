/*
 * A professional's registration request with CRP details and contact data, defaulting to pending
 * status, the creation time and no review note.
 */
package br.com.pelbevel.app

data class ProfessionalApplication(
    val uid: String,
    val displayName: String,
    val email: String,
    val crpNumber: String,
    val crpRegion: String,
    val phoneNumber: String = "",
    val status: ProfessionalStatus = ProfessionalStatus.PENDING,
    val submittedAt: Long = System.currentTimeMillis(),
    val reviewNote: String? = null
)

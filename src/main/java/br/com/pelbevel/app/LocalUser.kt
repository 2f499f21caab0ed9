/*
 * Holds one user's profile, consent record and professional details.
 */
package br.com.pelbevel.app

/**
 * professionalStatus and permissions take their defaults from role. PSYCHOLOGIST gets APPROVED and
 * setOf(PSYCHOLOGIST), while any other role gets NOT_APPLICABLE.
 */
data class LocalUser(
    val id: String,
    val name: String,
    val email: String,
    val consentAt: Long,
    val consentVersion: String = CURRENT_CONSENT_VERSION,
    val role: UserRole = UserRole.PATIENT,
    val professionalCode: String? = null,
    val professionalStatus: ProfessionalStatus = if (role == UserRole.PSYCHOLOGIST) ProfessionalStatus.APPROVED else ProfessionalStatus.NOT_APPLICABLE,
    val crpNumber: String? = null,
    val crpRegion: String? = null,
    val phoneNumber: String? = null,
    val address: String? = null,
    val birthDate: String? = null,
    val permissions: Set<UserRole> = setOf(role),
    val professionalApproach: String = "",
    val professionalSkills: List<String> = emptyList()
)

/*
 * Bundles one patient's records with the authorization that gates what the engine reads.
 */
package br.com.pelbevel.app

data class ClinicianPatientView(
    val profile: LocalUser,
    val authorization: SharingAuthorization,
    val checkIns: List<CheckIn>,
    val goals: List<Goal>,
    val sessionSummary: String? = null
)

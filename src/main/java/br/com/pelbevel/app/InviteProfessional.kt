/*
 * Immutable record of an invited professional's name, crp and verified flag.
 */
package br.com.pelbevel.app

data class InviteProfessional(
    val name: String,
    val crp: String,
    val verified: Boolean,
)

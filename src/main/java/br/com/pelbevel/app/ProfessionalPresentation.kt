/*
 * Immutable value holding the fields used to present a professional.
 */
package br.com.pelbevel.app

data class ProfessionalPresentation(
    val name: String,
    val crpNumber: String,
    val crpRegion: String,
    val approach: String,
    val skills: List<String>,
    val photoVersion: String
)

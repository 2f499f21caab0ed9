/*
 * Holds post-session self-ratings, an optional comment and a submission timestamp.
 */
package br.com.pelbevel.app

data class PatientPostSessionFeedback(
    val mood: Int,
    val anxiety: Int,
    val energy: Int,
    val tension: Int,
    val clarity: Int,
    val experienceRating: Int,
    val comment: String = "",
    val submittedAt: Long = 0L
)

/*
 * Holds one feedback entry: its submitter, status, timestamp and text.
 */
package br.com.pelbevel.app

data class AdminFeedbackItem(
    val id: String,
    val type: String,
    val userName: String,
    val userRole: String,
    val createdAt: Long,
    val status: String,
    val description: String
)

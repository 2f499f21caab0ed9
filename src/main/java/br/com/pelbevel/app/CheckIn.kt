/*
 * A single check-in entry with ratings and text, where tension and clarity default to zero.
 */
package br.com.pelbevel.app

import java.util.UUID

data class CheckIn(
    val id: String = UUID.randomUUID().toString(), val createdAt: Long = System.currentTimeMillis(), val mood: Int,
    val anxiety: Int, val energy: Int, val note: String, val smallAction: String, val reflection: String,
    val tension: Int = 0, val clarity: Int = 0
)

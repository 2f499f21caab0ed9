/*
 * Immutable goal record; each instance gets a fresh random UUID string as its id unless one is
 * passed in.
 */
package br.com.pelbevel.app

import java.util.UUID

data class Goal(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val completed: Boolean = false
)

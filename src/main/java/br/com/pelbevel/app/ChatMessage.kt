/*
 * A single chat message; its id defaults to a random UUID and its timestamp to the current clock.
 */
package br.com.pelbevel.app

import java.util.UUID

data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val fromUser: Boolean,
    val createdAt: Long = System.currentTimeMillis()
)

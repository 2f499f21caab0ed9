/*
 * Immutable record of one audited action by an actor on a target.
 */
package br.com.pelbevel.app

data class AuditEvent(
    val id: String,
    val action: String,
    val actorUid: String,
    val targetUid: String,
    val createdAt: Long,
    val detail: String = ""
)

/*
 * Pairs a LocalUser profile with its Base64-encoded password salt and hash, visible only within
 * this module.
 */
package br.com.pelbevel.app

internal data class StoredUser(
    val profile: LocalUser,
    val saltBase64: String,
    val passwordHashBase64: String,
)

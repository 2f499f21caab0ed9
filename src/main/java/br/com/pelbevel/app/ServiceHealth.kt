/*
 * Reports whether a service is available, with an optional version string.
 */
package br.com.pelbevel.app

data class ServiceHealth(
    val available: Boolean,
    val version: String? = null,
)

/*
 * One indicator value from a check-in, with that check-in's createdAt.
 */
package br.com.pelbevel.app

internal data class EvolutionPoint(
    val createdAt: Long,
    val value: Int
)

/*
 * One panorama figure: label, display value, icon and attention flag.
 */
package br.com.pelbevel.app

internal data class FinancePanoramaMetric(val label: String, val value: String, val icon: Int, val attention: Boolean = false)

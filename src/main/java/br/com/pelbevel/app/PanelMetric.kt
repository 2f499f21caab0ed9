/*
 * Holds one labeled panel value with an integer icon and an attention flag that defaults to false.
 */
package br.com.pelbevel.app

data class PanelMetric(val label: String, val value: String, val icon: Int, val attention: Boolean = false)

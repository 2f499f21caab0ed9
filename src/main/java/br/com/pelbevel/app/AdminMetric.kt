package br.com.pelbevel.app

/** Numeric administrative metric with a display label. */
data class AdminMetric(val label: String, val value: Int)

package br.com.pelbevel.app

import androidx.compose.ui.graphics.Color

/**
 * The finance screen's palette: strong teal and blue, light mint and sky, sand with its text colour.
 */
internal data class FinancePanoramaColors(
    val teal: Color,
    val blue: Color,
    val mint: Color,
    val sky: Color,
    val sand: Color,
    val onSand: Color
)

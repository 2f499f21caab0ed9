package br.com.pelbevel.app

import androidx.compose.ui.graphics.Color

/**
 * File-private, so only declarations in this file can create or read it.
 */
private data class FinancePanoramaColors(
    val teal: Color,
    val blue: Color,
    val mint: Color,
    val sky: Color,
    val sand: Color,
    val onSand: Color
)

/*
 * Holds seven Compose colors as one set, visible only inside this file.
 */
package br.com.pelbevel.app

import androidx.compose.ui.graphics.Color

private data class ProfessionalPalette(
    val teal: Color,
    val blue: Color,
    val mint: Color,
    val sky: Color,
    val background: Color,
    val sand: Color,
    val onSand: Color
)

/*
 * Defines the app's five main tabs, each pairing a Portuguese label with a Material icon.
 */
package br.com.pelbevel.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes the ordinal order that any iteration over the entries follows.
 */
enum class AppTab(val label: String, val icon: ImageVector) {
    TODAY("Hoje", Icons.Default.Home),
    DIARY("Sessão", Icons.Default.EditNote),
    EVOLUTION("Evolução", Icons.Default.BarChart),
    GOALS("Metas", Icons.Default.Flag),
    PROFILE("Perfil", Icons.Default.Person)
}

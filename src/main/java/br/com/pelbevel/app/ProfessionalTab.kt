/*
 * Defines five tabs for the professional area, each pairing a display label with a Material icon.
 */
package br.com.pelbevel.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

enum class ProfessionalTab(val label: String, val icon: ImageVector) {
    OVERVIEW("Visão", Icons.Default.BarChart),
    PATIENTS("Pacientes", Icons.Default.Person),
    APPOINTMENTS("Agenda", Icons.Default.CalendarMonth),
    FINANCE("Financeiro", Icons.Default.AccountBalanceWallet),
    /**
     * PROFILE reuses the Person icon of PATIENTS, so the two differ only by label.
     */
    PROFILE("Perfil", Icons.Default.Person),
}

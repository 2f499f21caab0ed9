/*
 * Fixed ARGB colours for each app section, pairing a strong accent with a pale container shade for
 * Vision, Patients, Agenda, Finance and Profile.
 */
package br.com.pelbevel.app

import androidx.compose.ui.graphics.Color

object ConsistenciaSectionColors {
    val Vision = Color(0xFF007A98)
    val VisionContainer = Color(0xFFDDF2F7)
    val Patients = Color(0xFF208B61)
    val PatientsContainer = Color(0xFFDDF3E8)
    val Agenda = Color(0xFF008F8C)
    val AgendaContainer = Color(0xFFD9F2F0)
    val Finance = Color(0xFF21665C)
    val FinanceContainer = Color(0xFFDCEDE9)
    val Profile = Color(0xFF5D7180)
    val ProfileContainer = Color(0xFFE6EDF1)
}

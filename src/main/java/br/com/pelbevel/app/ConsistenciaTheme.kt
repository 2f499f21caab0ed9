package br.com.pelbevel.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Material 3 with the app's section colours.
 */
@Composable
fun ConsistenciaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = ConsistenciaSectionColors.Vision,
            primaryContainer = ConsistenciaSectionColors.VisionContainer,
            secondary = ConsistenciaSectionColors.Patients,
            secondaryContainer = ConsistenciaSectionColors.PatientsContainer,
            tertiary = ConsistenciaSectionColors.Agenda,
            tertiaryContainer = ConsistenciaSectionColors.AgendaContainer,
            background = Color.White,
            surface = Color.White,
        ),
        content = content,
    )
}

/*
 * Shows a snackbar confirming a saved record, suspending until it is dismissed.
 */
package br.com.pelbevel.app

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSavedFeedback(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("✓ Registro salvo")
}

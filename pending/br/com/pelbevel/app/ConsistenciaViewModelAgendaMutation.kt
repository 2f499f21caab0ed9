package br.com.pelbevel.app

/**
 * Runs block and then always releases key, even when block throws or is cancelled.
 */
suspend fun ConsistenciaViewModel.agendaMutation(
    block: suspend () -> Unit,
    userId: String,
    key: String
) {
    try {
        block()
    } finally {
        // Only clears state if the same user is still signed in; otherwise the current user's busy
        // keys stay untouched.
        if (currentUser?.id == userId) {
            agendaBusyKeys = agendaBusyKeys - key
            refreshVisibleAgendaMonth()
        }
    }
}

package br.com.pelbevel.app

import android.content.Context

/**
 * Per-user "onboarding done" flag. With nothing stored, onboarding is still to be done.
 */
object OnboardingStore {
    private const val PREFS = "consistencia_onboarding"

    fun isDone(context: Context, userId: String): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("done_$userId", false)

    fun markDone(context: Context, userId: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("done_$userId", true).apply()
    }
}

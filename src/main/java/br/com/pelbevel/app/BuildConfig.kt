package br.com.pelbevel.app

/**
 * The build's settings, in one place, with the values of this debug build: cloud on (the Firebase
 * stand-in in stubs/firebase), every backend URL pointing at the backend stand-in on this machine
 * (stubs/backend). A blank URL means "not configured".
 */
object BuildConfig {
    const val DEBUG = true
    const val CLINICAL_TEST_MODE = false
    const val REMOTE_CARE_MODE = true
    const val APP_CHECK_ENABLED = true
    const val FIREBASE_EMULATOR_ENABLED = true
    const val BACKEND_BASE_URL = "http://127.0.0.1:18080"
    const val CONSISTENCIA_AGENDA_URL = BACKEND_BASE_URL
    const val CONSISTENCIA_CLOUD_RUN_BASE_URL = BACKEND_BASE_URL
    const val CLINICAL_ASSISTANT_API_BASE_URL = BACKEND_BASE_URL
}

// Stand-in for the Firebase SDK's com.google.firebase.FirebaseOptions and its Builder.
package com.google.firebase

class FirebaseOptions internal constructor(val applicationId: String, val apiKey: String?, val projectId: String?) {
    class Builder {
        private var applicationId: String? = null
        private var apiKey: String? = null
        private var projectId: String? = null

        fun setApplicationId(applicationId: String) = apply { this.applicationId = applicationId }
        fun setApiKey(apiKey: String) = apply { this.apiKey = apiKey }
        fun setProjectId(projectId: String) = apply { this.projectId = projectId }
        /**
         * Only a missing id fails here; the SDK also rejects a blank one.
         */
        fun build() = FirebaseOptions(checkNotNull(applicationId) { "ApplicationId must be set." }, apiKey, projectId)
    }
}

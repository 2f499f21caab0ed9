// Stand-in for the Firebase SDK's com.google.firebase.auth.ActionCodeSettings and its Builder. The
// stand-in's e-mail links use linkDomain; they carry no continue URL, so the others are not kept.
package com.google.firebase.auth

class ActionCodeSettings private constructor(val linkDomain: String?) {
    class Builder internal constructor() {
        private var linkDomain: String? = null

        fun setUrl(url: String) = this
        fun setAndroidPackageName(packageName: String, installIfNotAvailable: Boolean, minimumVersion: String?) = this
        fun setHandleCodeInApp(status: Boolean) = this
        fun setLinkDomain(domain: String) = apply { linkDomain = domain }
        fun build() = ActionCodeSettings(linkDomain)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/*
 * Checks which deep links the app accepts: invite links handed to PatientInviteStore, and password
 * reset links read by PasswordResetAction.fromUrl. Each invite case clears the store first, so a
 * token kept from an earlier case can't make a refused link look accepted.
 */
package br.com.pelbevel.app

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DeepLinkTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * A refused link shows up as null, because the store then keeps no token.
     */
    private fun capture(link: String): String? {
        PatientInviteStore.clear(context)
        PatientInviteStore.capture(context, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        return PatientInviteStore.token(context)
    }

    @Test
    fun inviteLinkIsCapturedOnlyOnTheInviteHostWithAToken32To128Long() {
        // 32 and 128 are the accepted bounds and 31 and 129 fall just outside; the last three
        // cases each change only the scheme, the host or the path.
        val token = "a".repeat(32)
        assertEquals(token, capture("https://consistenciapsi.com/convite/$token"))
        assertEquals("b".repeat(128), capture("https://consistenciapsi.com/convite/${"b".repeat(128)}"))
        assertNull(capture("https://consistenciapsi.com/convite/${"a".repeat(31)}"))
        assertNull(capture("https://consistenciapsi.com/convite/${"a".repeat(129)}"))
        assertNull(capture("http://consistenciapsi.com/convite/$token"))
        assertNull(capture("https://outro.com/convite/$token"))
        assertNull(capture("https://consistenciapsi.com/outra/$token"))
    }

    @Test
    fun passwordResetLinkGivesItsCodeAlsoWhenWrapped() {
        // The code comes from oobCode, and mode must be resetPassword.
        val link = "https://links.example/__/auth/action?mode=resetPassword&oobCode=ABC123&apiKey=k"
        assertEquals("ABC123", PasswordResetAction.fromUrl(link)?.code)
        // Wrapped once in a link query parameter, the inner URL is still read; the last assertion
        // expects null for a link wrapped twice, so only one level is unwrapped.
        val wrapped = "https://links.example/?link=" + Uri.encode(link)
        assertEquals("ABC123", PasswordResetAction.fromUrl(wrapped)?.code)
        assertNull(PasswordResetAction.fromUrl("https://links.example/?mode=verifyEmail&oobCode=ABC123"))
        assertNull(PasswordResetAction.fromUrl("https://links.example/?mode=resetPassword"))
        assertNull(PasswordResetAction.fromUrl("http://links.example/?mode=resetPassword&oobCode=ABC123"))
        assertNull(PasswordResetAction.fromUrl("https://links.example/?link=" + Uri.encode("https://x/?link=" + Uri.encode(link))))
    }
}

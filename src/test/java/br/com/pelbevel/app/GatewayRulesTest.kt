/*
 * Checks rules that need no network: how PatientInviteMessage builds invite text and checks its
 * link, and how ProfilePhotoGateway recognises image bytes. The images are real encodings produced
 * under the native graphics mode.
 */
package br.com.pelbevel.app

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Rules of the gateways that hold without a server. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GatewayRulesTest {
    /**
     * 32 characters of letters, digits, underscore and hyphen.
     */
    private val link = "https://consistenciapsi.com/convite/" + "a1_-".repeat(8)

    @Test
    fun inviteMessageTakesOnlyTheSecureLinkAndTidiesItsParts() {
        // Runs of whitespace inside names collapse to single spaces and are trimmed, a blank
        // opening falls back to DEFAULT_OPENING, and the signature puts the name over "Psicologia
        // • " plus the CRP.
        assertEquals(
            "Olá, João Silva!\n\n${PatientInviteMessage.DEFAULT_OPENING}\n\n" +
                "Abra seu convite para criar sua conta ou entrar e confirmar o vínculo comigo:\n$link\n\n" +
                "Você escolhe quais informações deseja compartilhar comigo.\n\nAna Lima\nPsicologia • CRP 06/123456",
            PatientInviteMessage.compose("Ana\n  Lima", "CRP 06/123456", " João\tSilva ", "  ", link)
        )
        assertTrue(
            PatientInviteMessage.compose(" ", null, "", "Oi", link)
                .let { it.startsWith("Olá!\n\nOi\n\n") && it.endsWith("Seu profissional de psicologia\nPsicologia") }
        )
        // http, a query string, another domain and a 31-character token are each refused by the
        // check, and compose throws for each.
        for (bad in listOf(link.replace("https", "http"), "$link?x=1", link.replace(".com", ".net"), link.dropLast(1))) {
            assertFalse(bad, PatientInviteMessage.isSecureInviteLink(bad))
            assertThrows(IllegalArgumentException::class.java) { PatientInviteMessage.compose("Ana", null, "João", "", bad) }
        }
    }

    @Test
    fun profilePhotoAcceptsDecodableJpegPngAndWebpOnly() {
        val bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        fun encoded(format: Bitmap.CompressFormat) =
            ByteArrayOutputStream().also { bitmap.compress(format, 90, it) }.toByteArray()
        val webp = encoded(Bitmap.CompressFormat.WEBP_LOSSLESS)
        // Each real JPEG, PNG and lossless WEBP encoding is accepted.
        for (bytes in listOf(encoded(Bitmap.CompressFormat.JPEG), encoded(Bitmap.CompressFormat.PNG), webp)) {
            assertTrue(ProfilePhotoGateway.isSupportedImage(bytes))
        }
        // A RIFF file that is not WEBP, a JPEG signature over garbage, and too few bytes.
        assertFalse(ProfilePhotoGateway.isSupportedImage(webp.copyOf().also { "WAVE".toByteArray().copyInto(it, 8) }))
        assertFalse(ProfilePhotoGateway.isSupportedImage(byteArrayOf(-1, -40, -1) + ByteArray(40) { 7 }))
        assertFalse(ProfilePhotoGateway.isSupportedImage(webp.copyOf(11)))
    }
}

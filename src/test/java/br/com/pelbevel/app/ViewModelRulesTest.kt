/*
 * Checks two rules by direct calls: birth dates are stored as dd/MM/yyyy with or without slashes,
 * trimmed, or rejected as null; assistant replies are trimmed, replaced by SupportChatEngine's
 * local answer when they give medication advice, and cut to 1500 characters.
 */
package br.com.pelbevel.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The rules written for the ViewModel: birth date, assistant reply policy. */
@RunWith(AndroidJUnit4::class)
class ViewModelRulesTest {
    @Test
    fun birthDateIsStoredAsDdMmAaaaOnlyWhenTheDayExists() {
        assertEquals("05/03/1990", normalizeBirthDateForStorage(" 05/03/1990 "))
        assertEquals("05/03/1990", normalizeBirthDateForStorage("05031990"))
        // February has no 31st, so the date is rejected.
        assertNull(normalizeBirthDateForStorage("31/02/1990"))
        assertNull(normalizeBirthDateForStorage("1990-03-05"))
        assertNull(normalizeBirthDateForStorage(""))
    }

    @Test
    fun assistantReplyOutsideItsScopeGivesWayToTheLocalAnswerAndLongOnesAreCut() {
        val goals = listOf(Goal(title = "Dormir cedo"))
        val local = SupportChatEngine.reply("", emptyList(), goals)
        assertEquals(local, ChatAssistantPolicy.enforce("Tome este medicamento à noite.", goals, emptyList()))
        assertEquals("Vamos organizar isso.", ChatAssistantPolicy.enforce("  Vamos organizar isso. ", goals, emptyList()))
        assertEquals(1500, ChatAssistantPolicy.enforce("a".repeat(2000), goals, emptyList()).length)
    }
}

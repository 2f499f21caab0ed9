/*
 * Checks LocalAuthRepository's account rules: registering signs the new user in, logging in works
 * after logout, and a psychologist can be found by professional code. JUnit builds a new
 * repository for each test. Each test registers the same email, so each one relies on storage
 * starting empty.
 */
package br.com.pelbevel.app

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LocalAuthRepositoryTest {
    private val repository = LocalAuthRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun registerSignsInAndRefusesADuplicateEmail() {
        // register returns the user and an error message as a pair; here the error is null even
        // though the name and email arrive with odd spacing and case.
        val (user, error) = repository.register(" Paula ", "Paula@Exemplo.com", "segredo123", UserRole.PATIENT)
        assertNull(error)
        assertEquals(user, repository.currentUser())
        // This email differs from the first only by case, so the duplicate check ignores case.
        assertEquals("Já existe uma conta local com este e-mail.", repository.register("Outra", "paula@exemplo.com", "segredo123", UserRole.PATIENT).second)
        // Five characters is below the eight-character minimum, and a fresh email keeps the
        // duplicate rule from answering first.
        assertEquals("Use uma senha com pelo menos 8 caracteres.", repository.register("Outra", "o@exemplo.com", "curta", UserRole.PATIENT).second)
    }

    @Test
    fun loginChecksThePassword() {
        val user = repository.register("Paula", "paula@exemplo.com", "segredo123", UserRole.PATIENT).first
        repository.logout()
        assertEquals("Senha incorreta.", repository.login("paula@exemplo.com", "errada123").second)
        assertEquals("Conta local não encontrada.", repository.login("nao@exemplo.com", "segredo123").second)
        assertNull(repository.currentUser())
        // A leading space and upper case still find the account.
        assertEquals(user, repository.login(" PAULA@exemplo.com", "segredo123").first)
        assertEquals(user, repository.currentUser())
    }

    @Test
    fun findProfessionalByCodeIgnoresCaseAndSpaces() {
        val psychologist = repository.register("Ana", "ana@exemplo.com", "segredo123", UserRole.PSYCHOLOGIST).first!!
        val code = psychologist.professionalCode!!
        assertEquals(psychologist, repository.findProfessionalByCode(" ${code.lowercase()} "))
        assertNull(repository.findProfessionalByCode("PSI-000000"))
    }
}

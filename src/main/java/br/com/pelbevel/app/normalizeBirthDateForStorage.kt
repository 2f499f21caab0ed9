package br.com.pelbevel.app

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle

private val birthDateFormat = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT)

/**
 * Accepts DD/MM/AAAA or its eight digits (DDMMAAAA) and returns the date as DD/MM/AAAA; anything
 * else, blank text or a day that does not exist (31/02/2000) gives null.
 */
fun normalizeBirthDateForStorage(value: String): String? {
    val clean = value.trim()
    val text = when {
        clean.matches(Regex("\\d{2}/\\d{2}/\\d{4}")) -> clean
        clean.matches(Regex("\\d{8}")) -> "${clean.substring(0, 2)}/${clean.substring(2, 4)}/${clean.substring(4)}"
        else -> return null
    }
    return try {
        LocalDate.parse(text, birthDateFormat)
        text
    } catch (error: DateTimeParseException) {
        null
    }
}

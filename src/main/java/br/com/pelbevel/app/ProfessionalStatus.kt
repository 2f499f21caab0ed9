/*
 * Enumerates the four status values a professional can have.
 */
package br.com.pelbevel.app

enum class ProfessionalStatus { NOT_APPLICABLE, PENDING, APPROVED, REJECTED }

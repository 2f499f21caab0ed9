/*
 * Closed set of three user roles, so a when expression over it can cover every case.
 */
package br.com.pelbevel.app

enum class UserRole {
    PATIENT,
    PSYCHOLOGIST,
    ADMIN
}

/*
 * Four states of the authentication screen, including after recovery was requested.
 */
package br.com.pelbevel.app

enum class AuthMode {
    LOGIN,
    REGISTER,
    RECOVER,
    RECOVERY_SENT
}

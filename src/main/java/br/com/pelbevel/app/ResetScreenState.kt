/*
 * Lists the four states a reset screen can be shown in.
 */
package br.com.pelbevel.app

enum class ResetScreenState { VERIFYING, READY, INVALID, SUCCESS }

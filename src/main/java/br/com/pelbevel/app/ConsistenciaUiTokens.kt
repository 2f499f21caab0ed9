/*
 * Shared corner radius values for cards and section headers.
 */
package br.com.pelbevel.app

object ConsistenciaUiTokens {
    const val CardRadius = 18
    const val SectionHeaderRadius = 24
}

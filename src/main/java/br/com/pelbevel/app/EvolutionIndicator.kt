/*
 * Lists check-in scores with display labels and reads the matching score from a check-in.
 */
package br.com.pelbevel.app

enum class EvolutionIndicator(val label: String) {
    HUMOR("Humor"),
    ANXIETY("Ansiedade"),
    ENERGY("Energia"),
    TENSION("Tensão"),
    CLARITY("Clareza");

    fun value(item: CheckIn): Int? = when (this) {
        HUMOR -> item.mood
        ANXIETY -> item.anxiety
        ENERGY -> item.energy
        TENSION -> item.tension
        CLARITY -> item.clarity
    }.takeIf { it in 1..10 }
}

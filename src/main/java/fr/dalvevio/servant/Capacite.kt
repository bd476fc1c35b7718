package fr.dalvevio.servant

/**
 * Capacité d'une variante : son débit et le nombre de places qu'elle offre.
 */
data class Capacite(val variante: String, val debit: Int, val places: Int)

package fr.dalvevio.servant

/**
 * Fin d'un travail : s'il a réussi, combien de jetons il a produits et
 * combien de temps il a duré (en millisecondes).
 */
data class FinTravail(val ok: Boolean, val jetons: Long, val dureeMs: Long)

package fr.dalvevio.servant

/**
 * Fournit une session servable et reçoit les sessions déclarées perdues.
 */
interface Sessions {
    /** Une session servable, à la demande. */
    fun session(): String

    /** Déclare une session perdue ; la suivante sera obtenue à nouveau. */
    fun perdue(session: String)
}

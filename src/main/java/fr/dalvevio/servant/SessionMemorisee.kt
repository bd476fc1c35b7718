/*
 * Caches one session from the registration function and calls that function again only after that
 * session is reported lost.
 */
package fr.dalvevio.servant

/**
 * Session mémorisée localement : s'inscrit une fois, puis réutilise la même
 * session tant qu'elle n'est pas déclarée perdue.
 */
class SessionMemorisee(private val inscrire: () -> String) : Sessions {
    private var courante: String? = null

    @Synchronized
    override fun session(): String = courante ?: inscrire().also { courante = it }

    @Synchronized
    override fun perdue(session: String) {
        // The comparison ignores a late loss report for an older session.
        if (courante == session) courante = null
    }
}

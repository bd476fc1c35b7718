/*
 * Connects a worker to a relay over HTTP. A blocking loop long-polls for jobs, hands each accepted
 * job to a daemon thread pool, and streams the generator's output back as a chunked POST. The
 * loop, the job threads, permettre and arreter all share one monitor, which guards the slot count,
 * the permitted limit and a failure-pause deadline. The effective limit is the smaller of the
 * permitted count and the current capacity's places. Any 401 reports the session token as lost to
 * Sessions. Listeners receive a FinTravail after each job served.
 */
package fr.dalvevio.servant

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Client du relais Dalvevio pour un servant : il lit les travaux par longue
 * interrogation et les sert en parallèle, jusqu'à [PLACES_MAX] à la fois.
 *
 * La capacité du moment est lue depuis [capacite] avant chaque lecture (une
 * seule place si elle retourne null). Le [generateur] est appelé avec le corps
 * du travail ; son flux est relayé au relais à mesure qu'il est produit.
 * [appareil], s'il est donné, est transmis au relais à chaque lecture.
 *
 * Les corps de réponse du relais sont lus **bornés** (4 Kio pour la confirmation,
 * 2 Mio pour un travail).
 */
class ServantRelais(
    private val relais: URI,
    private val sessions: Sessions,
    private val generateur: Generateur,
    private val appareil: String?,
    private val capacite: () -> Capacite?,
    private val ssl: SSLContext?,
    private val pauseEchecMs: Long = 5000,
    private val attenteTravail: Duration = Duration.ofSeconds(90),
    private val pauseErreurMs: Long = 5000,
    private val journal: (String) -> Unit = { System.err.println(it) },
    private val charge: () -> String? = { null },
) {
    /** Place libre obtenue, avec la capacité lue pour elle. */
    private class Place(val capacite: Capacite?)

    /** Un travail reçu du relais, avec la session qui l'a lu. */
    private class Recu(val session: String, val id: String, val corps: JSONObject)

    // Monitor for permis, actifs and pauseJusqua; every wait and notifyAll uses it, so a finished
    // job, a new limit or a stop wakes the waiting loop.
    private val verrou = Object()
    // Starts at PLACES_MAX, so until permettre is called the limit comes from the capacity alone
    // (1 when it is null).
    private var permis = PLACES_MAX
    // Incremented in lancer before the task is submitted and decremented in its finally block, so
    // it also counts jobs still queued in the pool.
    private var actifs = 0
    // Fin de la pause après un échec du générateur : aucun nouveau travail
    // n'est lu avant.
    private var pauseJusqua = 0L
    // Volatile because the loop and job threads read it without holding the monitor.
    @Volatile private var arret = false
    // Connexion de long interrogation en cours : la fermer débloque son attente.
    @Volatile private var attente: HttpURLConnection? = null
    // Copy-on-write lets surFin add a listener while job threads iterate over the list.
    private val ecouteurs = CopyOnWriteArrayList<(FinTravail) -> Unit>()
    // Nombre de travaux en cours de service.
    val enCours: Int get() = synchronized(verrou) { actifs }

    // The cached pool has no thread bound of its own; concurrency is bounded only by the checks
    // against limite in attendrePlace and lancer.
    private val fils = Executors.newCachedThreadPool { r ->
        Thread(r, "servant-travail").apply { isDaemon = true }
    }

    init {
        // The device id is sent as a header and must match the same 1–64 character pattern as job
        // ids.
        require(appareil == null || ID.matches(appareil)) { "identifiant d'appareil invalide" }
    }

    /** Règle le nombre de fils de service (clampé à [PLACES_MAX]). */
    fun permettre(places: Int) = synchronized(verrou) {
        // For example, 12 is stored as 8 and -1 as 0. With 0, no place is ever granted and
        // attendrePlace keeps rechecking every second.
        permis = places.coerceIn(0, PLACES_MAX)
        // Wakes attendrePlace so that a raised limit takes effect at once, without waiting for the
        // one-second timeout.
        verrou.notifyAll()
    }

    /** Enregistre un observateur de fin de travail (usage d'inférence). */
    fun surFin(ecouteur: (FinTravail) -> Unit) { ecouteurs.add(ecouteur) }

    /** Arrête la boucle au plus vite ; les travaux en cours continuent. */
    fun arreter() {
        // The flag is set before notifying and disconnecting, so every woken waiter sees it; the
        // exception from the cut poll is swallowed in boucle because arret is already true.
        arret = true
        synchronized(verrou) { verrou.notifyAll() }
        attente?.disconnect()
    }

    /**
     * Boucle bloquante : lit un travail, le sert sur un fil en parallèle des
     * autres, puis repart. Rend la main quand la boucle est arrêtée. Sur erreur
     * imprévue, repart après [pauseErreurMs].
     */
    fun boucle() {
        while (!arret) {
            try {
                // A null place only happens on stop.
                val place = attendrePlace() ?: return
                val cap = place.capacite
                // Null covers an empty poll (204), a lost session, an invalid id or a stop; the
                // loop then waits for a place again.
                val recu = attendre(cap) ?: continue
                lancer(recu, cap)
            } catch (_: InterruptedException) {
                return
            } catch (e: Exception) {
                if (arret) return
                // For a JSONException only the class name is logged, not its message.
                val detail = if (e is JSONException) "" else e.message?.let { " : $it" } ?: ""
                journal("Servant : ${e.javaClass.simpleName}$detail, reprise dans ${pauseErreurMs / 1000.0} s")
                try {
                    // Returns early if arreter notifies the monitor during the pause.
                    dormirJusqua(System.currentTimeMillis() + pauseErreurMs)
                } catch (_: InterruptedException) {
                    return
                }
            }
        }
    }

    /**
     * Contrat de test : sert un travail si le relais en a un, mono-fil et
     * synchrone ; rend false pour une interrogation expirée sans travail.
     */
    fun tour(): Boolean {
        // Uses the calling thread and ignores permis and the failure pause; after a generator
        // failure it sleeps pauseEchecMs before returning true.
        val recu = attendre(capacite()) ?: return false
        if (!servir(recu)) Thread.sleep(pauseEchecMs)
        return true
    }

    // Attend un fil libre à lancer ; null une fois la boucle arrêtée.
    private fun attendrePlace(): Place? {
        while (!arret) {
            // Capacity is read outside the monitor on every pass, so a change is seen within at
            // most one second.
            val cap = capacite()
            synchronized(verrou) {
                val maintenant = System.currentTimeMillis()
                if (arret) return null
                if (maintenant < pauseJusqua) {
                    // Finished jobs also notify the monitor, so this wait can end early; the loop
                    // then recomputes the time left.
                    verrou.wait(pauseJusqua - maintenant)
                } else {
                    // The place carries the capacity it was checked against; that same value goes
                    // into the poll headers and the recheck in lancer.
                    if (actifs < limite(cap)) return Place(cap)
                    // Tous les fils sont pris : nouvel essai après une seconde au plus.
                    verrou.wait(1000)
                }
            }
        }
        return null
    }

    /** Fils à ouvrir : le plafond demandé, borné par la capacité du moment. */
    private fun limite(cap: Capacite?): Int = minOf(permis, cap?.places ?: 1)

    // The wait loop handles spurious wakeups by recomputing the time left, and it stops when arret
    // is set.
    private fun dormirJusqua(fin: Long) = synchronized(verrou) {
        while (!arret) {
            val reste = fin - System.currentTimeMillis()
            if (reste <= 0) return
            verrou.wait(reste)
        }
    }

    // Long interrogation d'un travail auprès du relais ; un 401 signale la
    // session perdue au [sessions].
    private fun attendre(cap: Capacite?): Recu? {
        // The same token is later reported lost if the relay answers 401.
        val session = sessions.session()
        // The read timeout equals attenteTravail (90 s by default); a hold longer than that throws
        // a timeout, which boucle logs before pausing.
        val c = connexion("/dalvevio/travail", session, attenteTravail.toMillis())
        appareil?.let { c.setRequestProperty("X-Dalvevio-Appareil", it) }
        // La charge n'est envoyée que si elle est connue.
        charge()?.let { c.setRequestProperty("X-Dalvevio-Charge", it) }
        if (cap != null) {
            c.setRequestProperty("X-Dalvevio-Variante", cap.variante)
            c.setRequestProperty("X-Dalvevio-Debit", cap.debit.toString())
            c.setRequestProperty("X-Dalvevio-Places", cap.places.toString())
        }
        // Published before connect so arreter can disconnect it, and cleared in finally so a later
        // stop never closes a stale connection.
        attente = c
        try {
            // The checks before and after connect cover a stop that happened before attente was
            // visible to arreter.
            if (arret) return null
            c.connect()
            if (arret) { c.disconnect(); return null }
            return when (val statut = c.responseCode) {
                200 -> {
                    // A body over TRAVAIL_MAX throws IOException, and malformed JSON throws
                    // JSONException; both reach boucle, which pauses.
                    val o = JSONObject(lire(c.inputStream, TRAVAIL_MAX))
                    // Un travail sans identifiant valide est ignoré.
                    val id = o.optString("id").takeIf { ID.matches(it) }
                    if (id == null) {
                        journal("Servant : travail sans identifiant valide, ignoré")
                        return null
                    }
                    // A missing or non-object corps is replaced with an empty object.
                    Recu(session, id, o.optJSONObject("corps") ?: JSONObject())
                }
                204 -> { vider(c); null }
                // After a 401 the loop polls again, taking whatever session Sessions then returns.
                401 -> { vider(c); sessions.perdue(session); null }
                else -> { vider(c); error("travail refusé par le relais (statut $statut)") }
            }
        } finally {
            attente = null
        }
    }

    private fun lancer(r: Recu, cap: Capacite?) {
        synchronized(verrou) {
            // Rechecked because permettre or the capacity may have lowered the limit during the
            // poll. In that case the job is returned with an empty POST, is not counted in actifs,
            // and any failure is discarded.
            if (arret || actifs >= limite(cap)) {
                // Aucune place : le travail est rendu avec un corps vide.
                fils.execute { runCatching { poster(r, null) } }
                return
            }
            // Counted under the monitor before submission, so the next attendrePlace already sees
            // this job.
            actifs++
        }
        fils.execute {
            try {
                if (!servir(r)) synchronized(verrou) {
                    // The maximum keeps a later deadline already set by another failing job.
                    pauseJusqua = maxOf(pauseJusqua, System.currentTimeMillis() + pauseEchecMs)
                }
            } finally {
                synchronized(verrou) {
                    // Runs even if servir throws, so the count cannot leak; notifyAll wakes
                    // attendrePlace.
                    actifs--
                    verrou.notifyAll()
                }
            }
        }
    }

    /** Sert un travail et prévient les écouteurs ; false si le générateur a échoué. */
    private fun servir(r: Recu): Boolean {
        val debut = System.currentTimeMillis()
        val flux = try {
            // A thrown exception counts as generator failure; an interrupt also restores the
            // thread's interrupt flag.
            generateur.ouvrir(r.corps)
        } catch (e: Exception) {
            if (e is InterruptedException) Thread.currentThread().interrupt()
            null
        }
        if (flux == null) {
            journal("Servant : générateur en échec, pause de ${pauseEchecMs / 1000.0} s")
        }
        // Le flux est relayé tel quel au relais, à mesure que le générateur le
        // produit. L'usage se lit au passage, sur les lignes d'usage du corps SSE.
        var jetons = 0L
        val ok = try {
            // use closes the generator stream once the POST ends. jetons keeps the last usage
            // value seen in the stream.
            flux?.use { poster(r, it) { n -> jetons = n } } ?: poster(r, null)
        } catch (e: Exception) {
            journal("Servant : réponse interrompue (${e.javaClass.simpleName})")
            false
        }
        // Success requires both that the generator opened and that the relay confirmed the result
        // without cancelling it.
        val fin = FinTravail(
            ok && flux != null,
            jetons,
            System.currentTimeMillis() - debut,
        )
        // A listener that throws does not stop the others or affect the job.
        for (ecouteur in ecouteurs) runCatching { ecouteur(fin) }
        // Only a generator failure returns false, so only that case triggers the pause; a failed
        // POST does not.
        return flux != null
    }

    // POST de la réponse : le corps du flux est envoyé au fil de l'eau (corps vide
    // en cas d'échec du générateur), la confirmation est lue ensuite, bornée.
    private fun poster(r: Recu, flux: InputStream?, usage: (Long) -> Unit = {}): Boolean {
        val c = connexion("/dalvevio/resultat/${r.id}", r.session, ATTENTE_RESULTAT_MS)
        c.requestMethod = "POST"
        c.doOutput = true
        if (flux == null) {
            // With no stream, the POST has a fixed zero length and its body is closed at once.
            c.setFixedLengthStreamingMode(0)
            c.outputStream.close()
        } else {
            c.setRequestProperty("Content-Type", "text/event-stream")
            // Chunked mode lets the body be sent without knowing its length in advance.
            c.setChunkedStreamingMode(8192)
            try {
                c.outputStream.use { os ->
                    // Commentaire SSE initial : le relais sait qu'un servant
                    // accepte le travail.
                    os.write(": accepte\n".toByteArray())
                    os.flush()
                    recopier(flux, os, usage)
                }
            } catch (e: IOException) {
                // Le relais a fermé avant la fin : un 401 signale une session perdue.
                val statut = runCatching { c.responseCode }.getOrNull()
                if (statut == 401) sessions.perdue(r.session)
                c.disconnect()
                return false
            }
        }
        when (c.responseCode) {
            200 -> {
                val reponse = runCatching { JSONObject(lire(c.inputStream, 4096)) }.getOrNull()
                // True only for a 200 whose confirmation, capped at 4096 bytes, parses and is not
                // flagged annule.
                return reponse != null && !reponse.optBoolean("annule")
            }
            401 -> { sessions.perdue(r.session); vider(c); return false }
            else -> { vider(c); return false }
        }
    }

    // Recopie le flux du générateur vers la réponse du relais : l'usage décelé
    // sur chaque ligne du corps SSE est rapporté via [usage], et toute ligne
    // anormalement longue est ignorée pour borner la mémoire.
    private fun recopier(entree: InputStream, sortie: OutputStream, usage: (Long) -> Unit) {
        val tampon = ByteArray(8192)
        val ligne = ByteArrayOutputStream()
        var tropLongue = false
        while (true) {
            val n = entree.read(tampon)
            if (n < 0) break
            // Bytes are forwarded before they are scanned, so what is relayed never depends on the
            // line parsing.
            sortie.write(tampon, 0, n)
            var finDeLigne = false
            for (i in 0 until n) {
                val b = tampon[i]
                if (b == '\n'.code.toByte()) {
                    finDeLigne = true
                    if (!tropLongue) {
                        // Lines are decoded only at a newline, so a multibyte character split
                        // across two reads stays intact.
                        val l = ligne.toString(Charsets.UTF_8.name())
                        lireUsage(l)?.let(usage)
                    }
                    ligne.reset()
                    tropLongue = false
                } else if (!tropLongue) {
                    // For example, after 16384 bytes with no newline the buffer is dropped and the
                    // rest of the line is skipped until the next '\n'.
                    if (ligne.size() >= LIGNE_USAGE_MAX) {
                        tropLongue = true
                        ligne.reset()
                    } else {
                        ligne.write(b.toInt())
                    }
                }
            }
            // Vidage à chaque fin de ligne : chaque événement part sans attendre
            // que le générateur ferme le flux.
            if (finDeLigne) sortie.flush()
        }
        // Sends any trailing bytes that had no final newline.
        sortie.flush()
    }

    // Nombre de jetons générés d'une ligne de corps SSE portant l'usage final.
    private fun lireUsage(l: String): Long? {
        // A cheap text test runs before any JSON parse. For example, `data:
        // {"usage":{"completion_tokens":42}}` yields 42, while `data: [DONE]` yields null.
        if (!l.startsWith("data: {") || !l.contains("\"usage\"")) return null
        val usage = runCatching {
            JSONObject(l.removePrefix("data: ").trimEnd('\r')).optJSONObject("usage")
        }.getOrNull() ?: return null
        // A usage object without completion_tokens yields null, so the last value already reported
        // is kept.
        return if (usage.has("completion_tokens")) usage.optLong("completion_tokens") else null
    }

    // Connexion vers le relais : jeton de session, et contexte SSL fourni si HTTPS.
    private fun connexion(chemin: String, session: String, lectureMs: Long): HttpURLConnection {
        val c = relais.resolve(chemin).toURL().openConnection() as HttpURLConnection
        // Without a given context, or over plain HTTP, the connection's default socket factory is
        // left in place.
        if (c is HttpsURLConnection && ssl != null) c.sslSocketFactory = ssl.socketFactory
        c.connectTimeout = CONNEXION_MS
        // For example, 90 s becomes 90000 ms; 0 is raised to 1 ms because a read timeout of 0
        // means no timeout.
        c.readTimeout = lectureMs.coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
        c.useCaches = false
        // Redirects are not followed, so a 3xx status falls into the non-success branch of each
        // caller.
        c.instanceFollowRedirects = false
        c.setRequestProperty("Authorization", "Bearer $session")
        return c
    }

    // Vide et ferme le corps d'une réponse, erreurs ignorées.
    private fun vider(c: HttpURLConnection) {
        // The error stream is read for error statuses and the input stream otherwise; reading to
        // the end lets the underlying connection be reused.
        runCatching { (c.errorStream ?: c.inputStream)?.use { it.readBytes() } }
    }

    companion object {
        const val PLACES_MAX = 8

        private val ID = Regex("^[A-Za-z0-9_-]{1,64}$")
        private const val CONNEXION_MS = 10_000
        /**
         * Five minutes allowed for the relay's confirmation after the stream ends.
         */
        private const val ATTENTE_RESULTAT_MS = 300_000L
        private const val TRAVAIL_MAX = 2 * 1024 * 1024
        // Borne d'une ligne du corps SSE examinée pour l'usage ; au-delà, la
        // ligne est ignorée.
        private const val LIGNE_USAGE_MAX = 16 * 1024

        /**
         * The stream is closed afterwards. The size check runs after each chunk, so at most max +
         * 8192 bytes are buffered; with max 4096, a 4097-byte body throws.
         */
        private fun lire(e: InputStream, max: Int): String = e.use {
            val sortie = ByteArrayOutputStream()
            val tampon = ByteArray(8192)
            while (true) {
                val n = it.read(tampon)
                if (n < 0) break
                sortie.write(tampon, 0, n)
                // Borne stricte, vérifiée avant toute conversion : jamais de
                // désérialisation d'un corps hors-borne.
                if (sortie.size() > max) throw IOException("réponse du relais trop longue")
            }
            sortie.toString(Charsets.UTF_8.name())
        }
    }
}

/*
 * Drives the servant against the in-process fake relay and fake model over HTTP. Async visitors
 * post chat requests, and the servant polls, generates and posts results. The assertions read the
 * relay's timestamped log, the visitors' responses and the reports collected through surFin. The
 * tests cover streaming, concurrency limits, shutdown, failure pauses and session renewal.
 */
package fr.dalvevio.servant

import exemple.creerServant
import fictif.ModeleFictif
import fictif.RelaisFictif
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URI
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject

const val JETON = "jeton-test"

/** Réponse d'un visiteur : statut, corps, et temps écoulé entre ses premier et dernier événements. */
data class Reponse(val statut: Int, val corps: String, val etalementMs: Long) {
    /** Le texte que portent les événements SSE du corps. */
    val texte get() = Regex("\"content\":\"([^\"]*)\"").findAll(corps).joinToString("") { it.groupValues[1] }
}

/**
 * A cached pool lets any number of visitors block on their connections at once.
 */
private val visiteurs = Executors.newCachedThreadPool()

fun corpsVisiteur(texte: String) =
    JSONObject().put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", texte))).toString()

/** Un visiteur qui envoie sa requête de chat au relais, comme le curl du README. */
fun visiter(r: RelaisFictif, texte: String, ssl: SSLContext? = null): CompletableFuture<Reponse> =
    CompletableFuture.supplyAsync({
        val schema = if (ssl == null) "http" else "https"
        val c = URI("$schema://localhost:${r.port}/v1/chat/completions").toURL().openConnection() as HttpURLConnection
        if (c is HttpsURLConnection) c.sslSocketFactory = ssl!!.socketFactory
        c.doOutput = true
        c.outputStream.use { it.write(corpsVisiteur(texte).toByteArray()) }
        val statut = c.responseCode
        // Reading errorStream when present lets 502 and 504 bodies be read too. Each non-empty
        // line is stamped with its arrival time, so a streamed body spreads its stamps.
        val lignes = (c.errorStream ?: c.inputStream).bufferedReader().lineSequence()
            .filter { it.isNotEmpty() }.map { System.currentTimeMillis() to it }.toList()
        // Only event lines that carry a JSON object count toward the spread, which leaves out
        // data: [DONE].
        val evenements = lignes.filter { it.second.startsWith("data: {") }.map { it.first }
        Reponse(statut, lignes.joinToString("\n") { it.second }, (evenements.maxOrNull() ?: 0) - (evenements.minOrNull() ?: 0))
    }, visiteurs)

class ServantRelaisTest {
    // Lignes du journal du relais, avec l'heure où il les a écrites.
    private val journal = CopyOnWriteArrayList<Pair<Long, String>>()
    private val relaisOuverts = mutableListOf<RelaisFictif>()
    // Reports received through surFin, in their order of completion.
    private val fins = CopyOnWriteArrayList<FinTravail>()

    @AfterTest
    fun fermer() = relaisOuverts.forEach { it.arreter() }

    // Port 0 picks a free port, and tenueMs bounds how long a poll with no job waits for its 204.
    private fun relais(tenueMs: Long = 2000) =
        RelaisFictif(0, JETON, tenue = Duration.ofMillis(tenueMs)) { journal += System.currentTimeMillis() to it }
            .also { relaisOuverts += it }

    // Each authorized poll writes one log line containing this word, so this counts polls.
    private fun interrogations() = journal.filter { "interrogation" in it.second }

    // A null places makes capacite return null. There is no device name and no TLS context, and
    // the failure pause is shortened to one second.
    private fun servant(
        r: RelaisFictif,
        places: Int? = 2,
        generateur: Generateur = ModeleFictif(),
        sessions: Sessions = SessionMemorisee { JETON },
        journalServant: (String) -> Unit = {},
    ) = ServantRelais(
        URI("http://localhost:${r.port}"), sessions, generateur, null,
        { places?.let { Capacite("v", 10, it) } }, null, pauseEchecMs = 1000, journal = journalServant,
    ).apply { surFin { fins += it } }

    // Checks the condition every 5 ms and fails the test after ten seconds.
    private fun attendreQue(condition: () -> Boolean) {
        val fin = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < fin, "condition jamais atteinte")
            Thread.sleep(5)
        }
    }

    @Test
    fun `boucle relaie le flux du modèle aux visiteurs avec les en-têtes du servant`() {
        val r = relais()
        // Built like the example program, so the headers carry its fixed device name, variant
        // fictif, rate 20 and two places.
        val servant = creerServant(arrayOf("http://localhost:${r.port}", JETON))
        val boucle = thread { servant.boucle() }
        val textes = listOf("Bonjour le relais, voici un servant", "Un second visiteur")
        // Visitors go one after the other, each waiting for its full response.
        val reponses = textes.map { visiter(r, it).get() }
        assertEquals(textes, reponses.map { it.texte })
        assertEquals(listOf(200, 200), reponses.map { it.statut })
        // Les six mots arrivent au fil de leur production, 50 ms l'un après l'autre.
        assertTrue(reponses[0].etalementMs >= 200, "flux relayé d'un bloc : ${reponses[0].etalementMs} ms")
        assertTrue(interrogations().all {
            Regex(".*Appareil=exemple-1 Charge=[0-9.]+ Variante=fictif Debit=20 Places=2").matches(it.second)
        })
        servant.arreter()
        boucle.join(5000)
    }

    @Test
    fun `tour rend false sur une interrogation vide et true après un travail servi`() {
        val r = relais(tenueMs = 200)
        val servant = servant(r)
        // With a 200 ms hold the relay answers 204, so tour returns without work.
        assertFalse(servant.tour())
        val v = visiter(r, "servi par tour")
        assertTrue(servant.tour())
        assertEquals("servi par tour", v.get().texte)
    }

    @Test
    fun `jamais plus de travaux à la fois que le moindre de permettre et des places`() {
        val r = relais()
        val servant = servant(r, places = 2)
        // With zero allowed, the loop must not poll at all, which is checked after half a second.
        servant.permettre(0)
        val boucle = thread { servant.boucle() }
        val reponses = mutableListOf(visiter(r, "un deux trois quatre cinq six"))
        Thread.sleep(500)
        assertEquals(0, interrogations().size)
        servant.permettre(3)
        repeat(3) { reponses += visiter(r, "un deux trois quatre cinq six") }
        var maximum = 0
        // Samples enCours in a busy loop until all four visitors are answered, to catch the peak.
        while (!reponses.all { it.isDone }) maximum = maxOf(maximum, servant.enCours)
        assertTrue(reponses.all { it.get().statut == 200 })
        assertTrue(maximum <= 2, "$maximum travaux à la fois")
        val ouverts = journal.mapNotNull { Regex("\\((\\d+) en cours\\)").find(it.second)?.groupValues?.get(1)?.toInt() }
        // The relay's own count of open results must reach two, showing that both places were used
        // at once.
        assertEquals(2, ouverts.max())
        // Limite abaissée pendant une interrogation : le travail lu est rendu, le visiteur a un 502.
        attendreQue { servant.enCours == 0 && "interrogation" in journal.last().second }
        val avant = interrogations().size
        val longue = visiter(r, "un deux trois quatre cinq six sept huit neuf dix")
        // Ten words keep the long job busy for about 450 ms. A new poll logged after the job
        // starts means the servant already holds a poll when the limit drops to one.
        attendreQue { servant.enCours == 1 && interrogations().size > avant }
        servant.permettre(1)
        // The relay answers 502 only when a posted result is empty, so the job taken by that poll
        // was handed back with no content.
        assertEquals(502, visiter(r, "rendu").get().statut)
        assertEquals(200, longue.get().statut)
        servant.arreter()
        boucle.join(5000)
    }

    @Test
    fun `arreter interrompt la longue interrogation et laisse finir le travail en cours`() {
        // A 60 s hold means the pending poll would outlast the test unless arreter cuts it.
        val r = relais(tenueMs = 60_000)
        val servant = servant(r)
        val boucle = thread { servant.boucle() }
        val mots = "un deux trois quatre cinq six sept huit neuf dix onze douze"
        val v = visiter(r, mots)
        // Two polls: the first took the job, and the second is the one left waiting.
        attendreQue { servant.enCours == 1 && interrogations().size == 2 }
        val debut = System.currentTimeMillis()
        servant.arreter()
        boucle.join(5000)
        assertFalse(boucle.isAlive)
        // Stopping within a second shows the waiting poll was interrupted rather than held.
        assertTrue(System.currentTimeMillis() - debut < 1000)
        // The twelve-word job still streams to its end after the loop has stopped.
        assertEquals(mots, v.get().texte)
        attendreQue { fins.size == 1 }
        assertTrue(fins[0].ok)
    }

    @Test
    fun `surFin rapporte les jetons de l'usage, et un échec quand le relais annule`() {
        val r = relais()
        val servant = servant(r)
        val v = visiter(r, "trois mots ici")
        assertTrue(servant.tour())
        v.get()
        // The token count comes from the usage event, which the fake model sets to the three
        // echoed words.
        assertEquals(true to 3L, fins[0].ok to fins[0].jetons)
        // Ce visiteur part sitôt sa requête envoyée : le relais répond {"annule": true}.
        val corps = corpsVisiteur("un deux trois quatre cinq").toByteArray()
        // Closing the socket right after the request makes the relay's writes to this visitor
        // fail, which sets annule.
        Socket("localhost", r.port).use {
            it.getOutputStream().write("POST /v1/chat/completions HTTP/1.1\r\nHost: localhost\r\nContent-Length: ${corps.size}\r\n\r\n".toByteArray() + corps)
        }
        assertTrue(servant.tour())
        assertFalse(fins[1].ok)
    }

    @Test
    fun `un générateur en échec rend un résultat vide et suspend la lecture des travaux`() {
        val r = relais()
        var appels = 0
        val panne = object : Generateur {
            // The first call returns null and later calls throw, and both count as failures.
            override fun ouvrir(corps: JSONObject): InputStream? = if (appels++ == 0) null else error("panne")
        }
        val lignes = CopyOnWriteArrayList<String>()
        val servant = servant(r, places = null, generateur = panne) { lignes += it }
        val boucle = thread { servant.boucle() }
        assertEquals(502, visiter(r, "rien").get().statut)
        val echec = System.currentTimeMillis()
        assertEquals(502, visiter(r, "toujours rien").get().statut)
        // The first poll after the first failure must wait out the one-second pause, with 100 ms
        // of tolerance.
        val suivante = interrogations().first { it.first > echec }.first
        assertTrue(suivante - echec >= 900, "interrogation ${suivante - echec} ms après l'échec")
        attendreQue { fins.size == 2 }
        assertEquals(listOf(false, false), fins.map { it.ok })
        assertEquals(2, lignes.count { "générateur en échec" in it })
        servant.arreter()
        boucle.join(5000)
    }

    @Test
    fun `une session refusée par le relais est renouvelée à l'interrogation suivante`() {
        val r = relais()
        // Registration hands out a stale session first, then the accepted one.
        val donnees = ArrayDeque(listOf("perimee", JETON))
        var inscriptions = 0
        val sessions = SessionMemorisee { inscriptions++; donnees.removeFirst() }
        val servant = servant(r, sessions = sessions)
        val v = visiter(r, "après un 401")
        // The first poll is refused with 401, so tour returns false. The next one registers again
        // and serves the visitor.
        assertFalse(servant.tour())
        assertTrue(servant.tour())
        assertEquals("après un 401", v.get().texte)
        // La perte tardive d'une ancienne session ne touche pas la session courante.
        sessions.perdue("perimee")
        assertEquals(JETON, sessions.session())
        // Two registrations in total: losing the stale session caused no third one.
        assertEquals(2, inscriptions)
    }
}

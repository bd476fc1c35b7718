/*
 * Bouchon : remplace le relais Dalvevio, qui est hors de cette bibliothèque. Petit serveur HTTP (ou
 * HTTPS avec un magasin de clés), écrit d'après les seuls appels de ServantRelais : il met en file
 * les requêtes de chat des visiteurs, les remet à la longue interrogation du servant et relaie au
 * visiteur, à mesure qu'il le lit, le résultat que le servant poste.
 *
 * Le magasin relais.p12 (mot de passe « fictif ») et son certificat relais.pem ont été faits une fois :
 *   keytool -genkeypair -alias relais -keyalg EC -groupname secp256r1 -dname CN=localhost \
 *     -ext san=dns:localhost,ip:127.0.0.1 -validity 36500 -keystore relais.p12 -storetype PKCS12 -storepass fictif
 *   keytool -exportcert -rfc -alias relais -keystore relais.p12 -storepass fictif -file relais.pem
 */
package fictif

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * Relais fictif à l'écoute sur le port [port] de cette machine (0 : un port libre), qui n'accepte
 * que la session [jeton]. Une interrogation est tenue au plus [tenue] ; un travail qu'aucun servant
 * ne prend dans [attenteVisiteur] vaut au visiteur un statut 504.
 */
class RelaisFictif(
    port: Int,
    private val jeton: String,
    ssl: SSLContext? = null,
    private val tenue: Duration = Duration.ofSeconds(5),
    private val attenteVisiteur: Duration = Duration.ofSeconds(30),
    private val journal: (String) -> Unit = ::println,
) {
    /** Un travail : le corps du visiteur et l'échange où il attend la réponse. */
    private class Travail(val id: String, val corps: JSONObject, val visiteur: HttpExchange) {
        val pris = CountDownLatch(1)
        val fini = CountDownLatch(1)
    }

    private val file = LinkedBlockingQueue<Travail>()
    // Travaux remis à un servant, en attente de leur résultat.
    private val remis = ConcurrentHashMap<String, Travail>()
    private val ouverts = AtomicInteger()
    private val serveur: HttpServer = InetSocketAddress(InetAddress.getLoopbackAddress(), port).let {
        if (ssl == null) HttpServer.create(it, 0)
        else HttpsServer.create(it, 0).apply { httpsConfigurator = HttpsConfigurator(ssl) }
    }
    val port: Int get() = serveur.address.port

    init {
        serveur.executor = Executors.newCachedThreadPool()
        serveur.createContext("/v1/chat/completions") { fermer(it) { visiteur(it) } }
        serveur.createContext("/dalvevio/travail") { fermer(it) { travail(it) } }
        serveur.createContext("/dalvevio/resultat/") { fermer(it) { resultat(it) } }
        serveur.start()
    }

    fun arreter() = serveur.stop(0)

    // Côté visiteur : le travail attend un servant, puis sa réponse, qu'écrit resultat.
    private fun visiteur(e: HttpExchange) {
        if (e.requestMethod != "POST") return repondre(e, 405, "POST attendu")
        val corps = runCatching { JSONObject(e.requestBody.readBytes().decodeToString()) }
            .getOrElse { return repondre(e, 400, "corps JSON attendu") }
        val t = Travail(UUID.randomUUID().toString(), corps, e)
        file.put(t)
        if (!t.pris.await(attenteVisiteur.toMillis(), MILLISECONDS) && file.remove(t)) {
            return repondre(e, 504, "aucun servant n'a pris le travail")
        }
        t.fini.await()
    }

    // Longue interrogation du servant : un travail (200) ou rien pendant la tenue (204).
    private fun travail(e: HttpExchange) {
        if (!autorise(e)) return repondre(e, 401, "session inconnue")
        journal("Relais : interrogation, " + listOf("Appareil", "Charge", "Variante", "Debit", "Places")
            .joinToString(" ") { "$it=${e.requestHeaders.getFirst("X-Dalvevio-$it")}" })
        val t = file.poll(tenue.toMillis(), MILLISECONDS) ?: return e.sendResponseHeaders(204, -1)
        remis[t.id] = t
        t.pris.countDown()
        repondre(e, 200, JSONObject().put("id", t.id).put("corps", t.corps).toString())
    }

    // Résultat du servant : relayé au visiteur à mesure qu'il est lu ; un corps vide lui vaut 502.
    private fun resultat(e: HttpExchange) {
        if (!autorise(e)) return repondre(e, 401, "session inconnue")
        val t = remis.remove(e.requestURI.path.substringAfterLast('/'))
            ?: return repondre(e, 404, "travail inconnu")
        journal("Relais : résultat ${t.id} ouvert (${ouverts.incrementAndGet()} en cours)")
        // Annulé dès qu'une écriture vers le visiteur échoue : il est parti.
        var annule = false
        fun versVisiteur(action: () -> Unit) { if (!annule) annule = runCatching(action).isFailure }
        try {
            val tampon = ByteArray(8192)
            var n = e.requestBody.read(tampon)
            if (n < 0) versVisiteur { repondre(t.visiteur, 502, "le servant n'a rendu aucune réponse") }
            else versVisiteur {
                t.visiteur.responseHeaders.add("Content-Type", "text/event-stream")
                t.visiteur.sendResponseHeaders(200, 0)
            }
            while (n >= 0) {
                versVisiteur { t.visiteur.responseBody.apply { write(tampon, 0, n) }.flush() }
                n = e.requestBody.read(tampon)
            }
        } finally {
            ouverts.decrementAndGet()
            t.fini.countDown()
        }
        repondre(e, 200, JSONObject().put("annule", annule).toString())
    }

    private fun autorise(e: HttpExchange) = e.requestHeaders.getFirst("Authorization") == "Bearer $jeton"

    private fun repondre(e: HttpExchange, statut: Int, texte: String) {
        val octets = texte.toByteArray()
        e.sendResponseHeaders(statut, octets.size.toLong())
        e.responseBody.use { it.write(octets) }
    }

    private fun fermer(e: HttpExchange, traitement: () -> Unit) = try { traitement() } finally { e.close() }
}

/** Contexte TLS du serveur, d'après un magasin PKCS12. */
fun contexteServeur(magasin: File, motDePasse: String): SSLContext {
    val cles = KeyStore.getInstance("PKCS12").apply { magasin.inputStream().use { load(it, motDePasse.toCharArray()) } }
    val gestionnaires = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        .apply { init(cles, motDePasse.toCharArray()) }
    return SSLContext.getInstance("TLS").apply { init(gestionnaires.keyManagers, null, null) }
}

/** Arguments : port, jeton de session accepté, puis au choix un magasin PKCS12 et son mot de passe. */
fun main(args: Array<String>) {
    val ssl = args.getOrNull(2)?.let { contexteServeur(File(it), args.getOrElse(3) { "fictif" }) }
    val relais = RelaisFictif(args[0].toInt(), args[1], ssl)
    println("Relais fictif à l'écoute sur ${if (ssl == null) "http" else "https"}://localhost:${relais.port}")
}

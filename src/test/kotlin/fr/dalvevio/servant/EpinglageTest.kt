/*
 * Checks certificate pinning end to end. A TLS fake relay built from a PKCS12 store serves a job
 * to a servant pinned on the matching PEM. A servant pinned on another certificate fails its
 * handshake instead.
 */
package fr.dalvevio.servant

import exemple.creerServant
import fictif.RelaisFictif
import fictif.contexteServeur
import java.io.File
import java.time.Duration
import javax.net.ssl.SSLHandshakeException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class EpinglageTest {

    @Test
    fun `le servant ne joint en HTTPS que le relais dont le certificat est épinglé`() {
        // The two-second hold lets tour return even if no job arrives in time.
        val r = RelaisFictif(0, JETON, contexteServeur(File("stubs/relais.p12"), "fictif"), Duration.ofSeconds(2))
        try {
            val url = "https://localhost:${r.port}"
            val v = visiter(r, "par HTTPS", ssl = Epinglage.contexte(File("stubs/relais.pem").readText()))
            assertTrue(creerServant(arrayOf(url, JETON, "2", "stubs/relais.pem")).tour())
            assertEquals("par HTTPS", v.get().texte)
            assertFailsWith<SSLHandshakeException> {
                creerServant(arrayOf(url, JETON, "2", "src/test/resources/autre.pem")).tour()
            }
        } finally {
            r.arreter()
        }
        // PEM text that holds no certificate must be rejected outright.
        assertFailsWith<IllegalArgumentException> { Epinglage.contexte("") }
    }
}

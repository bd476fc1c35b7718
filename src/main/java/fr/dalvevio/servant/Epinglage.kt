/*
 * Builds a TLS context that trusts only the X.509 certificates parsed from a PEM string, by
 * placing them in an empty key store that feeds a trust manager factory.
 */
package fr.dalvevio.servant

import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Épinglage du certificat du relais.
 *
 * On ne fait pas confiance au magasin système de l'appareil : on fait
 * confiance aux seuls certificats fournis dans le PEM.
 */
object Epinglage {

    /** Construit un contexte TLS qui ne fait confiance qu'aux certificats du PEM. */
    fun contexte(pem: String): SSLContext {
        val certificats = ByteArrayInputStream(pem.toByteArray(Charsets.UTF_8)).use {
            CertificateFactory.getInstance("X.509").generateCertificates(it)
        }
        // A PEM that yields no certificates is refused with IllegalArgumentException rather than
        // producing a context that trusts nothing.
        require(certificats.isNotEmpty()) { "aucun certificat dans le PEM" }

        val magasin = KeyStore.getInstance(KeyStore.getDefaultType())
        magasin.load(null, null)  // magasin vide : rien n'est déjà de confiance
        // Indexed aliases stop several certificates from one PEM overwriting each other's entry.
        certificats.forEachIndexed { i, c -> magasin.setCertificateEntry("relais-$i", c) }

        val gestionnaires = TrustManagerFactory
            .getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(magasin) }
        return SSLContext.getInstance("TLS").apply {
            // Null key managers mean no client certificate is presented, and null randomness takes
            // the default source.
            init(null, gestionnaires.trustManagers, null)
        }
    }
}

/*
 * Exemple d'appelant de la bibliothèque : un servant qui prête le modèle fictif au relais.
 * Arguments : URL du relais, jeton de session, puis au choix le nombre de places permises et le
 * fichier PEM du certificat du relais.
 */
package exemple

import fictif.ModeleFictif
import fr.dalvevio.servant.Capacite
import fr.dalvevio.servant.Epinglage
import fr.dalvevio.servant.Generateur
import fr.dalvevio.servant.Nettoyage
import fr.dalvevio.servant.ServantRelais
import fr.dalvevio.servant.SessionMemorisee
import java.io.File
import java.lang.management.ManagementFactory
import java.net.URI
import org.json.JSONObject

/** Le servant tel que l'exemple l'assemble, sans le lancer. */
fun creerServant(args: Array<String>): ServantRelais {
    val modele = ModeleFictif()
    val generateur = object : Generateur {
        // Une requête que le nettoyage refuse n'ouvre aucun flux.
        override fun ouvrir(corps: JSONObject) = Nettoyage.nettoyer(corps)?.let(modele::ouvrir)
    }
    return ServantRelais(
        relais = URI(args[0]),
        sessions = SessionMemorisee { args[1] },
        generateur = generateur,
        appareil = "exemple-1",
        capacite = { Capacite("fictif", 20, 2) },
        ssl = args.getOrNull(3)?.let { Epinglage.contexte(File(it).readText()) },
        // Charge moyenne de la machine, inconnue si négative.
        charge = { ManagementFactory.getOperatingSystemMXBean().systemLoadAverage.takeIf { it >= 0 }?.toString() },
    ).apply { args.getOrNull(2)?.let { permettre(it.toInt()) } }
}

fun main(args: Array<String>) {
    val servant = creerServant(args)
    servant.surFin { println("$it, en cours : ${servant.enCours}") }
    Runtime.getRuntime().addShutdownHook(Thread { servant.arreter() })
    servant.boucle()
}

package fr.dalvevio.servant

import java.io.InputStream
import org.json.JSONObject

/**
 * Un modèle capable de servir des requêtes.
 */
interface Generateur {
    /**
     * Lance la génération du corps OpenAI nettoyé et renvoie le flux de
     * réponse, ou null si aucun flux n'a pu être ouvert.
     */
    fun ouvrir(corps: JSONObject): InputStream?
}

/*
 * Bouchon : remplace le modèle de langue, qui est hors de cette bibliothèque. Il renvoie en écho,
 * en flux SSE de morceaux chat.completion.chunk à la façon d'OpenAI, les mots du dernier message
 * de l'utilisateur (au plus max_tokens), puis une ligne d'usage et data: [DONE].
 */
package fictif

import fr.dalvevio.servant.Generateur
import java.io.InputStream
import java.io.SequenceInputStream
import java.util.Enumeration
import org.json.JSONArray
import org.json.JSONObject

/** Modèle fictif : chaque mot est un événement, produit à la lecture après [pauseMs]. */
class ModeleFictif(private val pauseMs: Long = 50) : Generateur {

    override fun ouvrir(corps: JSONObject): InputStream {
        val messages = corps.getJSONArray("messages")
        val dernier = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }
            .firstOrNull { it.getString("role") == "user" }
        val mots = dernier?.getString("content").orEmpty().split(Regex("\\s+")).filter { it.isNotEmpty() }
            .take(corps.optInt("max_tokens", 512))
        val evenements = sequence {
            mots.forEachIndexed { i, mot ->
                if (i > 0) Thread.sleep(pauseMs)
                val delta = JSONObject().put("content", if (i == 0) mot else " $mot")
                yield(JSONObject().put("object", "chat.completion.chunk")
                    .put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", delta))))
            }
            yield(JSONObject().put("object", "chat.completion.chunk").put("choices", JSONArray())
                .put("usage", JSONObject().put("completion_tokens", mots.size)))
        }.map { "data: $it\n\n" } + sequenceOf("data: [DONE]\n\n")
        val flux = evenements.map { it.toByteArray().inputStream() }.iterator()
        return SequenceInputStream(object : Enumeration<InputStream> {
            override fun hasMoreElements() = flux.hasNext()
            override fun nextElement() = flux.next()
        })
    }
}

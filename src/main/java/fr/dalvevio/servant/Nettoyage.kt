/*
 * Rebuilds an incoming OpenAI-style request from scratch, keeping only each message's role and
 * text plus bounded sampling parameters, and returns null for any request it refuses.
 */
package fr.dalvevio.servant

import org.json.JSONArray
import org.json.JSONObject

/**
 * Nettoyage des requêtes relayées : seuls les messages et quelques
 * paramètres d'échantillonnage bornés sont transmis.
 */
object Nettoyage {
    private const val CORPS_MAX = 512 * 1024

    /**
     * Un corps d'API (JSONObject OpenAI) nettoyé, ou null s'il doit être
     * rejeté (trop gros, sans messages, message ou rôle invalide, contenu
     * illisible, aucun message).
     *
     * maxJetons plafonne le max_tokens demandé (le plafond vaut au moins 1).
     */
    fun nettoyer(recu: JSONObject, maxJetons: Long = 1024): JSONObject? {
        // The whole object is serialized and measured before any field is read.
        if (recu.toString().length > CORPS_MAX) return null
        val msgs = recu.optJSONArray("messages") ?: return null
        val propres = JSONArray()
        for (i in 0 until msgs.length()) {
            val m = msgs.optJSONObject(i) ?: return null
            // One message with a role outside system, user and assistant rejects the entire
            // request, not just that message.
            val role = m.optString("role").takeIf { it in setOf("system", "user", "assistant") }
                ?: return null
            // Array content keeps only parts typed text, joined by newlines, so an array without
            // text parts gives an empty string.
            val texte = when (val c = m.opt("content")) {
                is String -> c
                is JSONArray -> (0 until c.length()).mapNotNull { k ->
                    c.optJSONObject(k)?.let {
                        if (it.optString("type") == "text") it.optString("text") else null
                    }
                }.joinToString("\n")
                else -> return null
            }
            propres.put(JSONObject().put("role", role).put("content", texte))
        }
        if (propres.length() == 0) return null
        // max_tokens defaults to 512 and is clamped to between 1 and the ceiling, so a request for
        // 5000 tokens with maxJetons 1024 gets 1024.
        val out = JSONObject().put("messages", propres).put("stream", true)
            // Demande l'usage des jetons dans le flux.
            .put("stream_options", JSONObject().put("include_usage", true))
            .put("max_tokens", recu.optLong("max_tokens", 512).coerceIn(1, maxJetons.coerceAtLeast(1)))
        // Curseurs d'échantillonnage du visiteur : bornés, ignorés s'ils manquent.
        val t = recu.optDouble("temperature")
        // optDouble returns NaN when the key is missing or not numeric, so NaN means the parameter
        // is left out.
        if (!t.isNaN()) out.put("temperature", t.coerceIn(0.0, 2.0))
        val p = recu.optDouble("top_p")
        if (!p.isNaN()) out.put("top_p", p.coerceIn(0.0, 1.0))
        // At most four stop strings of 64 characters each are kept, and any other type is dropped.
        when (val st = recu.opt("stop")) {
            is String -> out.put("stop", st.take(64))
            is JSONArray -> out.put("stop",
                JSONArray((0 until minOf(st.length(), 4)).map { st.optString(it).take(64) }))
        }
        return out
    }
}

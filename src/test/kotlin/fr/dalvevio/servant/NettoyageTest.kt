/*
 * Pins down the request sanitizer: which keys, roles and content shapes survive, how sampling
 * parameters are clamped, and which requests come back as null.
 */
package fr.dalvevio.servant

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONObject

class NettoyageTest {

    @Test
    fun `une requête valide est reconstruite avec ses seuls rôles, textes et paramètres bornés`() {
        // The input mixes accepted fields with ones that must be dropped: model, tools, a message
        // name and an image part.
        val recu = JSONObject(
            """{"model":"x","tools":[{}],"max_tokens":5000,"temperature":3.5,"top_p":-1,
            "stop":["a","b","c","d","e","${"z".repeat(80)}"],
            "messages":[{"role":"system","content":"Sois bref.","name":"n"},
              {"role":"user","content":[{"type":"text","text":"un"},{"type":"image_url","image_url":{}},
                {"type":"text","text":"deux"}]}]}""",
        )
        val propre = Nettoyage.nettoyer(recu, maxJetons = 1024)!!
        assertEquals(
            setOf("messages", "stream", "stream_options", "max_tokens", "temperature", "top_p", "stop"),
            propre.keySet(),
        )
        // Parts of an array content keep only their text, joined by a newline, and non-text parts
        // vanish.
        assertEquals(
            """[{"role":"system","content":"Sois bref."},{"role":"user","content":"un\ndeux"}]""",
            propre.getJSONArray("messages").toString(),
        )
        // The value 5000 is cut to the maxJetons ceiling, temperature 3.5 to 2.0 and top_p -1 to
        // 0.0, and stop keeps only its first four strings.
        assertEquals(1024, propre.getLong("max_tokens"))
        assertEquals(2.0, propre.getDouble("temperature"))
        assertEquals(0.0, propre.getDouble("top_p"))
        assertEquals(listOf("a", "b", "c", "d"), propre.getJSONArray("stop").toList())
        // Streaming is switched on with usage included, although the input asked for neither.
        assertTrue(propre.getBoolean("stream"))
        assertTrue(propre.getJSONObject("stream_options").getBoolean("include_usage"))

        // Without maxJetons the ceiling is 512, a lone stop string is cut to 64 characters, and
        // absent sampling parameters stay absent.
        val minimal = Nettoyage.nettoyer(JSONObject("""{"messages":[{"role":"user","content":"${"y".repeat(90)}"}],"stop":"${"s".repeat(90)}"}"""))!!
        assertEquals(512, minimal.getLong("max_tokens"))
        assertEquals(64, minimal.getString("stop").length)
        assertFalse(minimal.has("temperature") || minimal.has("top_p"))
    }

    @Test
    fun `une requête invalide est refusée`() {
        // Refused: a tool role, numeric content, a bare string as a message, no messages key, an
        // empty list and a 600 KiB content.
        for (refusee in listOf(
            """{"messages":[{"role":"user","content":"a"},{"role":"tool","content":"b"}]}""",
            """{"messages":[{"role":"user","content":42}]}""",
            """{"messages":["texte"]}""",
            """{"prompt":"a"}""",
            """{"messages":[]}""",
            """{"messages":[{"role":"user","content":"${"x".repeat(600 * 1024)}"}]}""",
        )) assertNull(Nettoyage.nettoyer(JSONObject(refusee)), refusee.take(60))
    }
}

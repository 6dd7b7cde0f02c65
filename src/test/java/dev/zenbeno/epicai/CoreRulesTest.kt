/*
 * Checks, mostly below the UI, the pieces other code builds on. These are Firestore's typed value
 * encoding in both directions, SecretBox sealing, and Http's routing to the stub with its handling
 * of error codes and masked PATCH writes. They also cover EpicApi's daily-limit error and
 * Connectors publishing edits. Each test runs between CoreKit.fresh and CoreKit.end, and the
 * Firestore and usage checks go to the stub server.
 */
package dev.zenbeno.epicai

import dev.zenbeno.epicai.CoreKit.doc
import dev.zenbeno.epicai.CoreKit.signIn
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: Firestore values, sealed secrets, HTTP and the server setting, the limit. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    @Before fun setUp() = CoreKit.fresh()
    @After fun tearDown() = CoreKit.end()

    @Test
    fun firestoreValuesRoundTrip() {
        // One value of each kind: a string with a plus sign, an int, a long past 32 bits, a
        // double, a boolean, a JSON null, and a list holding a nested object.
        val v = JSONObject().put("s", "a+b").put("i", 5).put("l", 1L shl 40).put("d", 2.5).put("b", true)
            .put("n", JSONObject.NULL).put("list", JSONArray().put(1).put(JSONObject().put("k", "v")))
        val enc = Firestore.toValue(v).getJSONObject("mapValue").getJSONObject("fields")
        // Integers are encoded as decimal strings under integerValue.
        assertEquals("5", enc.getJSONObject("i").getString("integerValue"))
        // 1 shl 40 is 1099511627776, a value too large for an Int, and it still comes out as the
        // exact decimal string.
        assertEquals("1099511627776", enc.getJSONObject("l").getString("integerValue"))
        assertTrue(enc.getJSONObject("n").has("nullValue"))
        assertEquals("v", enc.getJSONObject("list").getJSONObject("arrayValue").getJSONArray("values")
            .getJSONObject(1).getJSONObject("mapValue").getJSONObject("fields").getJSONObject("k").getString("stringValue"))
        // Decoding the encoding gives back a JSONObject with the same keys.
        val back = Firestore.fromValue(Firestore.toValue(v)) as JSONObject
        // Ints come back as Longs; the JSON null stays a JSON null, not the text "null".
        assertEquals(5L, back.get("i")); assertEquals(2.5, back.getDouble("d"), 0.0)
        assertEquals(JSONObject.NULL, back.get("n")); assertEquals("a+b", back.getString("s"))
        assertEquals("v", back.getJSONArray("list").getJSONObject(1).getString("k"))
        // A value type the decoder does not handle comes back as null.
        assertNull(Firestore.fromValue(JSONObject().put("geoPointValue", JSONObject())))
    }

    @Test
    fun secretBoxSealsAndRefusesGarbage() {
        val sealed = SecretBox.seal("rt-secret ✓")
        // The sealed text does not contain the plain text, and two seals of the same input differ.
        assertFalse(sealed.contains("rt-secret"))
        assertNotEquals(sealed, SecretBox.seal("rt-secret ✓"))
        assertEquals("rt-secret ✓", SecretBox.open(sealed))
        assertNull(SecretBox.open("not sealed at all"))
        // With the last four characters replaced, open must fail instead of returning altered
        // text.
        assertNull(SecretBox.open(sealed.dropLast(4) + "AAAA"))
        // What Store keeps sealed reads back whole.
        Store.picovoiceKey = " pv-key "
        assertEquals("pv-key", Store.picovoiceKey)
    }

    @Test
    fun httpRoutesKeepsNon2xxAndPatches() {
        val base = System.getProperty("epicai.server")
        // An external HTTPS host is moved onto the stub base with the host as the first path
        // segment. A localhost http URL is left as it is.
        assertEquals("$base/app-host.example/a/b?c=1", Http.route("https://app-host.example/a/b?c=1"))
        assertEquals("http://localhost:9/mcp", Http.route("http://localhost:9/mcp"))
        // Without a sign-in the stub answers 401. request returns that as a response with ok false
        // and the body text, rather than throwing.
        val missing = Http.request("GET", "https://firestore.googleapis.com/v1/projects/p/databases/(default)/documents/aiChats/x")
        assertFalse(missing.ok); assertEquals(401, missing.code); assertTrue(missing.text.contains("UNAUTHENTICATED"))
        // PATCH with a mask changes only that field.
        signIn("patch@example.com")
        // bio is written twice with handle in between. With a field mask each write replaces only
        // its own field, so handle survives the second bio.
        runBlocking {
            Firestore.setValue("users", "patch@example.com", "bio", "first")
            Firestore.setValue("users", "patch@example.com", "handle", "pat")
            Firestore.setValue("users", "patch@example.com", "bio", "second")
            assertEquals("pat", Firestore.getAny("users", "patch@example.com", "handle"))
        }
        // The stub keeps the document in Firestore's typed form, so the string sits under
        // stringValue.
        assertEquals("second", doc("users/patch@example.com")!!.getJSONObject("bio").getString("stringValue"))
    }

    @Test
    fun dailyLimitIsItsOwnError() {
        // With the stub's usage set to 5, a streamed turn is refused with LimitReached, whose
        // message names the 5 free messages.
        StubServer.post("/stub/usage", """{"used":5}""")
        val msgs = listOf(EpicApi.text("user", "hi"))
        try {
            runBlocking { EpicApi.stream(msgs, onText = {}) }; fail()
        } catch (e: LimitReached) { assertTrue(e.message!!.contains("5 free messages")) }
        // Quiet calls don't count against it; other refusals are plain errors with the server's text.
        StubServer.queueReplies("ok")
        // complete, unlike stream, still succeeds at the limit and returns the queued reply.
        assertEquals("ok", runBlocking { EpicApi.complete(msgs) })
        // A 503 with a JSON error body on the chat endpoint.
        StubServer.post("/stub/fail", """{"path":"/lumaro-ai.lumaro.example/api/chat","code":503,"body":{"error":"busy"}}""")
        try {
            runBlocking { EpicApi.complete(msgs) }; fail()
        } catch (e: LimitReached) { fail() } catch (e: RuntimeException) { assertEquals("busy", e.message) }
    }

    @Test
    fun connectorEditReachesObservers() {
        // The name is changed through update, and the published list must still change for
        // observers to see the edit.
        val c = Connectors.Conn("c1", "Calc", "http://localhost:1/mcp", "")
        Connectors.list.value = listOf(c)
        val before = Connectors.list.value
        Connectors.update(c) { it.name = "Calculator" }
        // Comparing with the list captured earlier shows update published a different list value.
        assertTrue(before != Connectors.list.value)
        assertEquals("Calculator", Connectors.list.value.single().name)
        // load re-reads the saved connectors, so the rename must have been stored as well as
        // published.
        Connectors.load()
        assertEquals("Calculator", Connectors.list.value.single().name)
        // Removed so the saved connector does not carry into other tests.
        Connectors.remove(c)
    }
}

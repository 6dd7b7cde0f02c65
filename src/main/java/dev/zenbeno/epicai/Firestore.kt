/*
 * Reads and writes single fields of one per-user Firestore document over REST, keyed by the
 * URL-encoded email. Each call gets a bearer token from Auth, runs the HTTP request on the IO
 * dispatcher, and throws IllegalStateException when there is no token or the status is not ok.
 * toValue wraps plain JSON values into Firestore's typed value objects for writes, and fromValue
 * unwraps them on reads, recursing into maps and arrays. getField and getAny share the same GET
 * path, and setField delegates to setValue.
 */
package dev.zenbeno.epicai

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// READ/merge-WRITE through the Firestore REST API with the signed-in user's own
// token.
object Firestore {

    private const val PROJECT = "your-firebase-project-id"
    private val base get() =
        "https://firestore.googleapis.com/v1/projects/$PROJECT/databases/(default)/documents"

    internal fun docUrl(collection: String, email: String) =
        "$base/$collection/${URLEncoder.encode(email, "UTF-8")}"

    // Firestore REST value wrappers
    fun toValue(v: Any?): JSONObject = when (v) {
        // Both kinds of null become nullValue, which fromValue has no branch for, so they read
        // back as null.
        null, JSONObject.NULL -> JSONObject().put("nullValue", JSONObject.NULL)
        is Boolean -> JSONObject().put("booleanValue", v)
        is Int -> JSONObject().put("integerValue", v.toString())
        is Long -> JSONObject().put("integerValue", v.toString())
        is Double -> JSONObject().put("doubleValue", v)
        is String -> JSONObject().put("stringValue", v)
        is JSONObject -> {
            val fields = JSONObject()
            // Each child is wrapped recursively, so nested objects become mapValue.fields entries
            // of typed values.
            for (k in v.keys()) fields.put(k, toValue(v.get(k)))
            JSONObject().put("mapValue", JSONObject().put("fields", fields))
        }
        is JSONArray -> {
            val values = JSONArray()
            for (i in 0 until v.length()) values.put(toValue(v.get(i)))
            JSONObject().put("arrayValue", JSONObject().put("values", values))
        }
        else -> JSONObject().put("stringValue", v.toString())
    }

    /**
     * Keys are tested in this fixed order, and any value kind not listed here, including
     * nullValue, decodes to null.
     */
    fun fromValue(o: JSONObject): Any? = when {
        o.has("stringValue") -> o.getString("stringValue")
        o.has("integerValue") -> o.getString("integerValue").toLong()
        o.has("doubleValue") -> o.getDouble("doubleValue")
        o.has("booleanValue") -> o.getBoolean("booleanValue")
        o.has("timestampValue") -> o.getString("timestampValue")
        // Null children are kept as JSONObject.NULL because org.json drops a key that is put with
        // a Kotlin null.
        o.has("mapValue") -> JSONObject().also { out ->
            o.getJSONObject("mapValue").optJSONObject("fields")
                ?.let { f -> for (k in f.keys()) out.put(k, fromValue(f.getJSONObject(k)) ?: JSONObject.NULL) }
        }
        o.has("arrayValue") -> JSONArray().also { out ->
            o.getJSONObject("arrayValue").optJSONArray("values")
                ?.let { a -> for (i in 0 until a.length()) out.put(fromValue(a.getJSONObject(i)) ?: JSONObject.NULL) }
        }
        else -> null
    }

    // Read an array field. Null when the doc or field is absent or the field is not an array.
    suspend fun getField(collection: String, email: String, field: String): JSONArray? =
        withContext(Dispatchers.IO) {
            // A missing token throws before any request is made.
            val token = Auth.token() ?: throw IllegalStateException("not signed in")
            val r = Http.request(
                "GET", docUrl(collection, email), null,
                mapOf("Authorization" to "Bearer $token")
            )
            // A 404 means the document does not exist and yields null, while every other non-ok
            // status throws.
            if (r.code == 404) return@withContext null
            if (!r.ok) throw IllegalStateException("Firestore ${r.code}")
            // A document with no fields has no "fields" object, which also yields null.
            val fields = JSONObject(r.text).optJSONObject("fields") ?: return@withContext null
            val fv = fields.optJSONObject(field) ?: return@withContext null
            (fromValue(fv) as? JSONArray)
        }

    // Replace an array field. updateMask makes the patch merge into the existing
    // doc rather than overwrite the whole thing.
    suspend fun setField(collection: String, email: String, field: String, value: JSONArray) {
        // The array is written through the same single-field masked PATCH as any other value.
        setValue(collection, email, field, value)
    }

    // Generic scalar/map write.
    suspend fun setValue(collection: String, email: String, field: String, value: Any?) =
        withContext(Dispatchers.IO) {
            val token = Auth.token() ?: throw IllegalStateException("not signed in")
            val body = JSONObject()
                .put("fields", JSONObject().put(field, toValue(value)))
                .toString()
            // Only the named field is in the mask, so other fields stay unchanged, and a null
            // value is stored as nullValue.
            val url = docUrl(collection, email) + "?updateMask.fieldPaths=$field"
            val r = Http.request(
                "PATCH", url, body,
                mapOf("Authorization" to "Bearer $token", "Content-Type" to "application/json")
            )
            if (!r.ok) throw IllegalStateException("Firestore ${r.code}")
        }

    // Read any field, returning the decoded value (String / Long / Boolean / …) or null.
    suspend fun getAny(collection: String, email: String, field: String): Any? =
        withContext(Dispatchers.IO) {
            val token = Auth.token() ?: throw IllegalStateException("not signed in")
            val r = Http.request(
                "GET", docUrl(collection, email), null,
                mapOf("Authorization" to "Bearer $token")
            )
            if (r.code == 404) return@withContext null
            if (!r.ok) throw IllegalStateException("Firestore ${r.code}")
            val fields = JSONObject(r.text).optJSONObject("fields") ?: return@withContext null
            val fv = fields.optJSONObject(field) ?: return@withContext null
            // Unlike getField there is no type check, so an Int that was written comes back here
            // as a Long.
            fromValue(fv)
        }
}

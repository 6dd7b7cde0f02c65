/*
 * Walks the memory page against the account's memory document held by the stub server. The
 * document is seeded, the profile is edited and saved, a fact is forgotten, learning is switched
 * off and back on, and the interview is started. Most changes are checked twice: first in the
 * Memory state, then in the stored document read through doc(). The cloud checks poll with until
 * because the write can land after the screen updates.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import dev.zenbeno.epicai.Memory
import dev.zenbeno.epicai.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SettingsMemoryTest : SettingsPageTest() {

    /**
     * Reads the account's memory document from the stub server. Its fields use Firestore's typed
     * values, such as stringValue and arrayValue.
     */
    private fun doc() = JSONObject(StubServer.get("/stub/firestore")).getJSONObject("aiMemory/cy@example.com")

    @Test
    fun memoryFileReadEditForgetLearningOffAndLearnAboutMe() {
        // Memory is shared across tests, so it is reset before signing in. Learning starts on, so
        // the first Keep learning tap turns it off.
        Memory.profile.value = ""; Memory.facts.value = emptyList(); Memory.learn.value = true
        signIn("cy@example.com")
        StubServer.post("/stub/firestore", JSONObject().put("aiMemory/cy@example.com", JSONObject()
            .put("profile", JSONObject().put("stringValue", "## About you\n- Likes tea"))
            .put("facts", JSONObject().put("arrayValue", JSONObject().put("values",
                JSONArray().put(JSONObject().put("stringValue", "Has a cat")))))).toString())
        page("Your memory file")
        shown("- Likes tea")
        shown("Has a cat")

        rule.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("## About you\n- Likes green tea")
        click("Save")
        shown("Saved.")
        assertEquals("## About you\n- Likes green tea", doc().getJSONObject("profile").getString("stringValue"))

        rule.onNodeWithContentDescription("Forget: Has a cat").performScrollTo().performClick()
        until("forgotten") { Memory.facts.value.isEmpty() && !has("Has a cat") }
        // Once the fact is forgotten, the values array may be missing altogether; that counts as
        // zero facts.
        until("forget reached the cloud") { (doc().getJSONObject("facts").getJSONObject("arrayValue").optJSONArray("values")?.length() ?: 0) == 0 }

        click("Keep learning")
        until("learning off") { !Memory.learn.value }
        until("learn off reached the cloud") { doc().optJSONObject("learn")?.getBoolean("booleanValue") == false }
        click("Keep learning")
        until("learning on") { Memory.learn.value }

        // back to the chat, where the interview starts
        click("Learn about me")
        until("interview") { vm.chat.messages.firstOrNull()?.text == Memory.GET_TO_KNOW }
        assertFalse(has("Your memory file"))
        until("asked") { StubServer.get("/stub/requests").contains("Please get to know me") }
    }
}

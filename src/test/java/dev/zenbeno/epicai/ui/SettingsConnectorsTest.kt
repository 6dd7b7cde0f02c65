/*
 * Checks the Connectors page end to end. A malformed address is refused and nothing is added. The
 * stub server's MCP endpoint is then connected and its tools are listed. Tapping the connector's
 * row toggles it both in memory and in the JSON saved in Store, and Remove empties both.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.ui.test.onNodeWithText
import dev.zenbeno.epicai.Connectors
import dev.zenbeno.epicai.Store
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsConnectorsTest : SettingsPageTest() {

    @Test
    fun addListToolsSwitchOffAndOnRemoveAndBadAddress() {
        page("Connectors")
        type("Server address", "http://")
        click("Connect")
        shown("That doesn't look like a valid address")
        assertTrue(Connectors.list.value.isEmpty())

        // The epicai.server property holds the stub server's base URL; its host is rewritten to
        // localhost and /mcp is appended.
        val mcp = System.getProperty("epicai.server")!!.replace("127.0.0.1", "localhost") + "/mcp"
        type("Name (optional)", "Stub tools")
        type("Server address", mcp)
        click("Connect")
        // read-only by default: save_note, which writes, is not offered
        shown("Connected to Stub tools: 2 tools.")
        click("Show tools")
        shown("word_count")
        shown("Add two numbers.")
        assertFalse(has("save_note"))

        click("Stub tools")
        // Tapping the connector's own row switches it off, so the state is checked in memory and
        // in the saved JSON.
        assertFalse(Connectors.list.value.single().enabled)
        assertFalse(JSONArray(Store.connectors).getJSONObject(0).getBoolean("enabled"))
        click("Stub tools")
        assertTrue(JSONArray(Store.connectors).getJSONObject(0).getBoolean("enabled"))

        click("Remove")
        assertTrue(Connectors.list.value.isEmpty())
        assertEquals("[]", Store.connectors)
        rule.onNodeWithText("Stub tools").assertDoesNotExist()
    }
}

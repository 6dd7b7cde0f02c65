package dev.zenbeno.epicai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import dev.zenbeno.epicai.Connectors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The user's MCP servers: each one's switches, tools and removal, and a form to add one. */
@Composable
internal fun ConnectorsPage() {
    val scope = rememberCoroutineScope()
    val list = Connectors.list.collectAsState().value
    SettingsCard {
        SettingsHint(
            "Connect MCP (Model Context Protocol) servers and epic AI can use their tools when an " +
                    "answer needs them. A read-only connector offers only the tools that change nothing."
        )
    }
    for (c in list) key(c.id) { ConnectorCard(c, scope) }
    AddConnector(scope)
}

@Composable
private fun ConnectorCard(c: Connectors.Conn, scope: CoroutineScope) {
    val cs = MaterialTheme.colorScheme
    // Conn is changed in place, so the switches keep their own state as well as writing it.
    val on = remember { mutableStateOf(c.enabled) }
    val readOnly = remember { mutableStateOf(c.readOnly) }
    val tools = remember { mutableStateOf<List<Connectors.Tool>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    SettingsCard {
        SwitchRow(c.name, c.url, on.value) { v -> on.value = v; Connectors.update(c) { it.enabled = v } }
        SwitchRow("Read-only", "Only tools that look things up, none that change anything", readOnly.value) { v ->
            readOnly.value = v; tools.value = null
            Connectors.update(c) { it.readOnly = v }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = {
                scope.launch {
                    try {
                        tools.value = Connectors.toolsOf(c); error.value = null
                    } catch (e: Exception) {
                        error.value = e.message ?: "Couldn't reach that server."
                    }
                }
            }) { Text("Show tools") }
            OutlinedButton(onClick = { Connectors.remove(c) }) { Text("Remove") }
        }
        tools.value?.let { ts ->
            if (ts.isEmpty()) SettingsHint("No tools it may use.")
            for (t in ts) Column {
                Text(t.name, style = MaterialTheme.typography.bodyMedium)
                if (t.description.isNotEmpty()) SettingsHint(t.description.take(160))
            }
        }
        error.value?.let { Text(it, color = cs.error, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun AddConnector(scope: CoroutineScope) {
    val cs = MaterialTheme.colorScheme
    val name = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val token = remember { mutableStateOf("") }
    val readOnly = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    // (ok, text) of the last try.
    val result = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    SettingsCard {
        Text("Add a connector", style = MaterialTheme.typography.titleSmall)
        Field(name, "Name (optional)")
        Field(url, "Server address", "https://example.com/mcp")
        Field(token, "Access token (optional)", secret = true)
        SwitchRow("Read-only", "Only tools that look things up, none that change anything", readOnly.value) {
            readOnly.value = it
        }
        Button(
            onClick = {
                busy.value = true; result.value = null
                scope.launch {
                    // add checks the address and lists the tools before it saves anything.
                    result.value = try {
                        val (c, n) = Connectors.add(name.value, url.value, token.value, readOnly.value)
                        name.value = ""; url.value = ""; token.value = ""
                        true to "Connected to ${c.name}: " + if (n == 1) "1 tool." else "$n tools."
                    } catch (e: Exception) {
                        false to (e.message ?: "Couldn't reach that server.")
                    }
                    busy.value = false
                }
            },
            enabled = !busy.value && url.value.isNotBlank()
        ) { Text(if (busy.value) "Connecting…" else "Connect") }
        result.value?.let { (ok, text) ->
            Text(text, color = if (ok) cs.primary else cs.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun Field(state: MutableState<String>, label: String, hint: String? = null, secret: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = hint?.let { { Text(it) } },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(20.dp),
    )
}

/*
 * Drives the drawer of MainActivity as a user would: it opens the drawer, taps or long-presses
 * rows, and types into dialogs. It then checks state in ChatRepo, Shelf's state flows and
 * StubServer, as well as the nodes on screen. Chats are saved straight into ChatRepo before the
 * drawer is opened, and each test waits for idle so the list shows them. StubServer must be
 * started in init, before the rule launches the activity, and is reset before each test along with
 * consent. The last test calls shownChats directly with plain lists to pin down filtering by
 * notebook, search and pinned order without the UI.
 */
package dev.zenbeno.epicai.ui

import android.content.Intent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import dev.zenbeno.epicai.Chat
import dev.zenbeno.epicai.ChatRepo
import dev.zenbeno.epicai.ChatViewModel
import dev.zenbeno.epicai.Consent
import dev.zenbeno.epicai.MainActivity
import dev.zenbeno.epicai.Msg
import dev.zenbeno.epicai.Shares
import dev.zenbeno.epicai.Shelf
import dev.zenbeno.epicai.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The chat screen's drawer through MainActivity: chats, their sheet and dialogs, notebooks, links. */
@RunWith(RobolectricTestRunner::class)
// Tall but no wider than the default: a dialog with a text field never idles on a wider one
// (robolectric/robolectric#8460).
@Config(qualifiers = "h800dp")
class DrawerTest {
    /**
     * Runs at construction, before the rule launches MainActivity.
     */
    init { StubServer.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on every access, so each read returns the activity's current view model.
     */
    private val vm get() = ViewModelProvider(rule.activity)[ChatViewModel::class.java]

    @Before
    fun setUp() {
        // Clears StubServer's recorded state and agrees to consent before any screen check; the
        // wait lets the screen settle on the chat.
        StubServer.reset()
        Consent.agree()
        rule.waitForIdle()
    }

    /**
     * Even indexes become user messages and odd ones assistant, so chat("T", "q", "a") holds user
     * "q" then assistant "a"; saving to ChatRepo is what puts it in the drawer.
     */
    private fun chat(title: String, vararg texts: String): Chat = Chat.create().also { c ->
        c.title = title
        texts.forEachIndexed { i, t -> c.messages.add(Msg(if (i % 2 == 0) "user" else "assistant", t)) }
        ChatRepo.save(c)
    }

    /**
     * Polls up to 300 times, idling and then sleeping 20 ms between checks, which is about six
     * seconds plus idle time, then fails with the label.
     */
    private fun until(what: String, cond: () -> Boolean) {
        repeat(300) {
            rule.waitForIdle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out: $what")
    }

    private fun openDrawer() {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.waitForIdle()
    }

    private fun click(text: String) {
        rule.onNodeWithText(text).performClick()
        rule.waitForIdle()
    }

    private fun longPress(text: String) {
        rule.onNodeWithText(text).performTouchInput { longClick() }
        rule.waitForIdle()
    }

    private fun typeInDialog(text: String) {
        // Replacement rather than input, so any text already in the field is overwritten instead
        // of appended to.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(text)
        rule.waitForIdle()
    }

    /**
     * The y position of the node in root coordinates; a smaller value is higher on screen, which
     * the ordering checks compare.
     */
    private fun top(text: String): Float = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    private fun gone(text: String) = rule.onNodeWithText(text).assertDoesNotExist()

    @Test
    fun newChatOpenAndSearch() {
        val trip = chat("Paris trip", "What should I pack?", "Pack the umbrella.")
        chat("Tax notes", "When is the deadline?", "In April.")
        rule.waitForIdle()

        openDrawer()
        click("Paris trip")
        assertEquals(trip.id, vm.chat.id)
        // Opening a chat from the drawer must not finish the activity.
        assertFalse(rule.activity.isFinishing)

        openDrawer()
        click("New chat")
        assertTrue(vm.chat.id != trip.id && vm.chat.messages.isEmpty())
        rule.onNodeWithText("How can I help?").assertExists()

        // search matches a message's text, any case; a miss says so
        openDrawer()
        click("Search chats")
        // The search box is the text field inside a scrollable list, which keeps it apart from the
        // composer's field.
        val box = rule.onNode(hasSetTextAction() and hasAnyAncestor(hasScrollToIndexAction()))
        // "UMBRELLA" matches only the assistant text "Pack the umbrella.", not a title, so the
        // search covers message text in any case.
        box.performTextReplacement("UMBRELLA")
        rule.waitForIdle()
        rule.onNodeWithText("Paris trip").assertExists()
        gone("Tax notes")
        box.performTextReplacement("zebra")
        rule.waitForIdle()
        rule.onNodeWithText("Nothing matches \u201czebra\u201d.").assertExists()
        // closing the search clears the query
        click("Search chats")
        rule.onNodeWithText("Tax notes").assertExists()
    }

    @Test
    fun shareConversationThenUnshare() {
        val c = chat("Soup recipe", "How do I make soup?", "Boil water, add vegetables.")
        rule.waitForIdle()
        openDrawer()
        longPress("Soup recipe")
        click("Share conversation")
        // a refused share shows the server's reason and keeps the dialog for another try
        StubServer.post("/stub/fail", """{"path":"/share-api.example","code":500}""")
        click("Share link")
        until("refused") { rule.onAllNodesWithText("stub failure").fetchSemanticsNodes().isNotEmpty() }
        // A refused share stores nothing in Shelf.shares.
        assertTrue(Shelf.shares.value.isEmpty())
        click("Share link")
        // Shelf.shares maps chat id to share id; the share id is also the key StubServer stores
        // the conversation under.
        until("shared") { Shelf.shares.value[c.id] != null }
        val id = Shelf.shares.value.getValue(c.id)
        val stored = JSONObject(StubServer.get("/stub/shares")).getJSONObject(id)
        assertEquals("Soup recipe", stored.getString("title"))
        assertEquals(2, stored.getJSONArray("messages").length())
        // The chooser wraps the send intent, whose subject is the chat's title.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Shares.BASE + id, send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Soup recipe", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The dialog closes once the share succeeds.
        gone("Share link")

        // sharing again keeps the same link; stopping deletes it on the server
        longPress("Soup recipe")
        click("Share conversation")
        // A chat that is already shared offers Stop sharing in the same dialog.
        rule.onNodeWithText("Stop sharing").assertExists()
        click("Stop sharing")
        until("unshared") { Shelf.shares.value.isEmpty() }
        assertFalse(JSONObject(StubServer.get("/stub/shares")).has(id))
        gone("Stop sharing")
    }

    @Test
    fun chatSheetPinNotebookRenameDelete() {
        val old = chat("Older chat", "one", "two")
        chat("Newer chat", "three", "four")
        // Made through Shelf directly; its id is used to find it again after the dialog toggles
        // membership.
        val work = Shelf.newNotebook("Work")
        rule.waitForIdle()
        openDrawer()
        // With no pins, the later-made chat lists first.
        assertTrue(top("Newer chat") < top("Older chat"))

        // pin moves it to the top and marks it; unpin undoes both
        longPress("Older chat")
        click("Pin")
        assertTrue(old.id in Shelf.pinned.value)
        assertTrue(top("Older chat") < top("Newer chat"))
        rule.onNodeWithContentDescription("Pinned").assertExists()
        longPress("Older chat")
        click("Unpin")
        assertFalse(old.id in Shelf.pinned.value)
        assertTrue(top("Newer chat") < top("Older chat"))

        longPress("Older chat")
        click("Add to notebook")
        // Matched inside the dialog so the drawer's own "Work" row is not tapped.
        rule.onNode(hasText("Work") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForIdle()
        assertEquals(setOf(old.id), Shelf.notebooks.value.single { it.id == work.id }.chats)
        click("Done")

        longPress("Older chat")
        click("Rename")
        typeInDialog("Renamed chat")
        // The sheet has closed by now, so this "Rename" is the dialog's confirm button.
        click("Rename")
        assertEquals("Renamed chat", ChatRepo.get(old.id)!!.title)
        rule.onNodeWithText("Renamed chat").assertExists()
        gone("Older chat")

        longPress("Renamed chat")
        click("Delete")
        assertNull(ChatRepo.get(old.id))
        // Deleting a chat also removes its id from the notebook it was in.
        assertTrue(Shelf.notebooks.value.single().chats.isEmpty())
        gone("Renamed chat")
        rule.onNodeWithText("Newer chat").assertExists()
    }

    @Test
    fun notebooksNewFilterRenameDelete() {
        val a = chat("Flight times", "When do we land?", "At noon.")
        chat("Groceries", "Milk?", "Yes.")
        rule.waitForIdle()
        openDrawer()
        click("New notebook")
        typeInDialog("Trips")
        click("Create")
        val nb = Shelf.notebooks.value.single()
        assertEquals("Trips", nb.name)
        // Added through Shelf directly, without the UI, so the filter below has a member to show.
        Shelf.toggleInNotebook(nb.id, a.id)

        // a tap filters to the notebook, a second tap clears the filter
        click("Trips")
        // The list header changes from "Recent" to this while a notebook filter is on.
        rule.onNodeWithText("Chats in this notebook").assertExists()
        rule.onNodeWithText("Flight times").assertExists()
        gone("Groceries")
        click("Trips")
        rule.onNodeWithText("Recent").assertExists()
        rule.onNodeWithText("Groceries").assertExists()

        longPress("Trips")
        click("Rename")
        typeInDialog("Travel")
        click("Rename")
        assertEquals("Travel", Shelf.notebooks.value.single().name)

        // deleting the filtering notebook drops the filter too
        click("Travel")
        gone("Groceries")
        longPress("Travel")
        click("Delete")
        assertTrue(Shelf.notebooks.value.isEmpty())
        rule.onNodeWithText("Recent").assertExists()
        rule.onNodeWithText("Groceries").assertExists()
        rule.onNodeWithText("Flight times").assertExists()
    }

    @Test
    fun bottomRowsOpenTheirPages() {
        // Each row opens a page headed by its own name, and Back returns to the chat.
        for (row in listOf("Usage", "Codes", "Connectors", "Settings")) {
            openDrawer()
            click(row)
            // the page's own title heads the settings screen; only Settings lands on the list
            assertTrue(rule.onAllNodesWithText(row).fetchSemanticsNodes().isNotEmpty())
            // Vibrations appears only on the Settings list, so it shows which page was opened.
            if (row == "Settings") rule.onNodeWithText("Vibrations").assertExists() else gone("Vibrations")
            rule.onNodeWithContentDescription("Back").performClick()
            rule.waitForIdle()
            rule.onNodeWithText("How can I help?").assertExists()
        }
    }

    @Test
    fun shownListFiltersByNotebookAndQueryPinnedFirst() {
        // Each chat has one user message and time 0, so only the list order and the pins decide
        // the result order.
        fun c(id: String, title: String, text: String) =
            Chat(id, title, mutableStateListOf(Msg("user", text)), 0L)
        val chats = listOf(c("a", "Alpha", "red fox"), c("b", "Beta", "blue whale"), c("c", "Gamma", "Red panda"))
        val nb = Shelf.Notebook("n", "Zoo", setOf("b", "c"))
        // Runs shownChats with the one notebook and keeps only the ids.
        fun ids(notebook: String?, q: String, pinned: Set<String> = emptySet()) =
            shownChats(chats, listOf(nb), notebook, q, pinned).map { it.id }

        assertEquals(listOf("a", "b", "c"), ids(null, ""))
        assertEquals(listOf("b", "c"), ids("n", ""))
        // The query is trimmed and matched in any case: "  RED " finds "red fox" and "Red panda".
        assertEquals(listOf("a", "c"), ids(null, "  RED "))
        // "beta" matches only the title "Beta", since the text is "blue whale", so titles are
        // searched too.
        assertEquals(listOf("b"), ids(null, "beta"))
        // The notebook and the query combine: of b and c in Zoo, only c's text holds "red".
        assertEquals(listOf("c"), ids("n", "red"))
        // pinned first, each part keeping its order
        assertEquals(listOf("c", "a", "b"), ids(null, "", setOf("c")))
        assertEquals(listOf("b", "c", "a"), ids(null, "", setOf("b", "c")))
        // a notebook that no longer exists shows nothing
        assertEquals(emptyList<String>(), ids("gone", ""))
    }
}

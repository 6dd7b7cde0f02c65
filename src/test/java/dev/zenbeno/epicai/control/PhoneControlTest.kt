/*
 * Exercises screen reading and phone control through ChatViewModel and Agent on the Notes screen
 * from ControlTestBase. The stub server returns one model step per queued reply. The tests cover
 * how each screen mode sends or withholds the screen, screens from the assistant, blocked apps,
 * and a full tap, type, scroll and back run with its overlay pill. They also cover the risky-tap
 * prompt, stopping, pausing and carrying on, and the agent's limits. Checks read node actions,
 * global actions, overlay text, the stub's recorded requests, and AgentLog's step and run lines.
 */
package dev.zenbeno.epicai.control

import android.accessibilityservice.AccessibilityService
import android.os.Bundle
import android.os.Looper
import android.view.accessibility.AccessibilityNodeInfo
import dev.zenbeno.epicai.App
import dev.zenbeno.epicai.Store
import dev.zenbeno.epicai.StubServer
import java.time.Duration
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneControlTest : ControlTestBase() {

    /**
     * Runs Agent.run on the app's main scope and pumps the looper until the deferred completes,
     * because the run only advances while the looper is idled. getCompleted then returns the
     * outcome.
     */
    private fun runAgent(goal: String): Agent.Outcome {
        val d = App.mainScope.async { Agent.run(goal, false, null) {} }
        until { d.isCompleted }
        return d.getCompleted()
    }

    @Test fun whatIsOnMyScreenInEachMode() {
        // Each mode starts a fresh chat and an empty stub log, so requests().last() is that mode's
        // own request.
        for (mode in listOf("smart", "always", "ask", "off")) {
            Store.screenMode = mode; vm.newChat(); StubServer.reset()
            sendAndWait("what's on my screen")
            // In "ask" mode the reply is a card holding the question, and nothing reaches the
            // model until allowScreenOnce. After that the request goes out with the screen, as in
            // "smart" and "always".
            if (mode == "ask") {
                val card = lastReply()
                assertEquals("what's on my screen", card.askScreen)
                assertTrue(requests().isEmpty())
                vm.allowScreenOnce(card); until { !vm.sending }
            }
            val sent = requests().last()
            // The first argument only labels a failure with the mode. Only "off" leaves out the
            // header and the screen text. That text is the visible labels in tree order, joined by
            // newlines that appear escaped in requests().
            assertEquals(mode, mode != "off", sent.contains("[Screen — Notes]"))
            assertEquals(mode != "off", sent.contains("Shopping list\\nSearch\\nNew note\\nMilk\\nSend"))
            // The password field's text must not appear in any mode.
            assertFalse(sent.contains("hunter2"))
        }
    }

    @Test fun screenFromTheAssistantAndBlockedApps() {
        // With fromAssist, the bridge's text is sent instead of the accessibility tree, so the
        // Notes screen stays out of the request.
        AssistBridge.data = AssistBridge.Data("com.example.mail", "Lunch with Sam at noon", null)
        sendAndWait("what's on my screen", fromAssist = true)
        assertTrue(requests().last().contains("Lunch with Sam at noon"))
        assertFalse(requests().last().contains("Shopping list"))
        StubServer.reset()
        // com.example.mybank is refused whether it arrives through the bridge or, after the reset,
        // as the accessibility root. In both cases no request reaches the stub.
        AssistBridge.data = AssistBridge.Data("com.example.mybank", "Balance 1200", null)
        sendAndWait("what's on my screen", fromAssist = true)
        assertTrue(lastReply().text.startsWith("I didn't read that screen"))
        AssistBridge.reset(); screen("com.example.mybank")
        sendAndWait("what's on my screen", fromAssist = true)
        assertTrue(lastReply().text.startsWith("I didn't read that screen"))
        assertTrue(requests().isEmpty())
        // Agent.run refuses the same app and logs the run as "blocked app".
        assertEquals("I won't work in banking, wallet or password apps, so I stopped there.", runAgent("check my balance").answer)
        assertEquals(listOf("blocked app"), runs())
    }

    @Test fun phoneTaskReadsAsksActsAndLogs() {
        // Each reply is the model's next step, and ids are the screen's node numbers: 3 is "New
        // note" and 2 is the search field. The scroll carries no id yet is expected on the list,
        // the only scrollable node.
        StubServer.queueReplies(
            """{"action":"tap","id":3,"note":"Starting a new note"}""",
            """{"action":"type","id":2,"text":"milk","note":"Typing milk"}""",
            """{"action":"scroll","direction":"down"}""",
            """{"action":"back"}""",
            """{"action":"done","say":"Added milk to your list.","success":true}""")
        var sawPill = false
        vm.send("open notes and add milk")
        // The Stop pill exists only while the run is going, so it is looked for on every pump.
        until { if (find("Stop") != null) sawPill = true; !vm.sending }
        assertTrue(sawPill)
        assertEquals("Added milk to your list.", lastReply().text)
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), actions(newNote))
        // Typing is expected as ACTION_SET_TEXT, with the text carried in the action's Bundle
        // argument.
        val typed = shadowOf(search).performedActionsWithArgs.first { it.first == AccessibilityNodeInfo.ACTION_SET_TEXT }
        assertEquals("milk", (typed.second as Bundle).getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD), actions(list))
        // "back" is a global action performed by the service, not an action on a node.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(svc).globalActionsPerformed)
        val first = requests().first()
        // The first request holds the goal and the numbered node list, for example [3] button "New
        // note" (tap), escaped the way requests() returns it.
        assertTrue(first.contains("Goal: open notes and add milk") && first.contains("[3] button \\\"New note\\\" (tap)"))
        assertEquals(listOf("tap", "type", "scroll", "back", "done"), steps())
        assertEquals(listOf("finished or asked you something"), runs())
        // The pill is gone and the answer flashes over the screen.
        until { find("Added milk to your list.") != null }
        assertNull(find("Stop"))
    }

    @Test fun riskyTapWaitsForYourOk() {
        // Node 7 is "Send". With confirmRisky on from connect, the tap waits behind a "Tap
        // “Send”?" overlay.
        StubServer.queueReplies("""{"action":"tap","id":7,"note":"Sending"}""")
        vm.send("open notes and send it")
        until { find("Tap “Send”?") != null }
        assertTrue(actions(send).isEmpty())
        // Declining ends the run with "Stopped.", and Send is never clicked.
        find("No")!!.performClick()
        until { !vm.sending }
        assertEquals("Stopped.", lastReply().text)
        assertTrue(actions(send).isEmpty())
        assertEquals(listOf("you declined a risky tap"), runs())
    }

    @Test fun stopEndsItAndAPausedTaskCarriesOn() {
        // A "wait" step keeps the run alive with its note on the overlay, which leaves time to
        // press Stop.
        StubServer.queueReplies("""{"action":"wait","note":"Waiting for the list"}""")
        vm.send("open notes and add milk")
        until { find("Waiting for the list") != null }
        find("Stop")!!.performClick()
        until { !vm.sending }
        val stopped = lastReply()
        assertTrue(stopped.text.startsWith("OK, I stopped"))
        // The stopped reply keeps resume data, which continueControl needs to start again with the
        // same goal.
        assertNotNull(stopped.resume)
        // Carry on: the same goal, told it was stopped part-way; then Pause, left too long.
        StubServer.reset(); StubServer.queueReplies("""{"action":"wait","note":"Looking again"}""")
        // The next request must tell the model that the person took over and stopped it part-way.
        vm.continueControl(stopped)
        until { find("Looking again") != null }
        assertTrue(requests().last().contains("[The person took over and stopped you part-way"))
        find("Pause")!!.performClick()
        until { find("Resume") != null }
        // Four minutes of looper time pass while the task is paused, after which the run ends
        // itself with the "stayed paused" message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
        until { !vm.sending }
        assertTrue(lastReply().text.startsWith("I stopped because the task stayed paused"))
        StubServer.queueReplies("""{"action":"done","say":"Added milk.","success":true}""")
        // A new message then starts a fresh run that finishes, and runs() lists all three outcomes
        // in order.
        sendAndWait("go ahead")
        assertEquals("Added milk.", lastReply().text)
        assertEquals(listOf("stopped by you", "left paused too long", "finished or asked you something"), runs())
    }

    @Test fun lookAtMyScreenInAMoment() {
        StubServer.queueReplies("It's your shopping list: milk.")
        vm.lookSoon()
        // lookSoon raises minimizeTick right away, from 0 to 1, before any screen is read. The
        // answer later appears both as the second chat message and over the screen.
        assertEquals(1, vm.minimizeTick)
        until { vm.chat.messages.size == 2 && !vm.sending && find("It's your shopping list: milk.") != null }
        assertTrue(requests().last().contains("Shopping list"))
    }

    @Test fun rulesBlockedAppsRiskyGatePasswordsAndStepLimit() {
        // Agent.blocked is matched against both package names and app labels. Payment,
        // password-manager and wallet packages and a bank's label match, while ordinary app
        // packages do not.
        for (p in listOf("com.paypal.android.p2pmobile", "com.x8bit.bitwarden", "com.google.android.apps.walletnfcrel", "Chase Bank"))
            assertTrue(p, Agent.blocked.containsMatchIn(p))
        for (p in listOf("com.whatsapp", "com.spotify.music", "com.example.notes")) assertFalse(p, Agent.blocked.containsMatchIn(p))
        // Without "Confirm risky actions" a Send tap goes through.
        Store.confirmRisky = false
        // With confirmation off, the tap on node 7 goes straight through and the run ends with
        // "Sent.".
        StubServer.queueReplies("""{"action":"tap","id":7}""", """{"action":"done","say":"Sent.","success":true}""")
        assertEquals("Sent.", runAgent("send it").answer)
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), actions(send))
        // Never into a password field: the person takes over.
        StubServer.queueReplies("""{"action":"type","id":6,"text":"secret"}""")
        // Typing into node 6, the password field, is refused. The answer tells the person to take
        // over, tookOver is set, and nothing is performed on the field.
        val pw = runAgent("log in")
        assertTrue(pw.answer.startsWith("That's a password field") && pw.tookOver)
        assertTrue(actions(password).isEmpty())
        // Thirty steps at most, even while each one changes the screen.
        StubServer.queueReplies(*Array(30) { """{"action":"scroll","direction":"down","id":4}""" })
        // Thirty scroll steps are queued, and each one changes the title, so the screen never
        // looks stuck. The run still ends after the thirtieth with the out-of-steps answer, and
        // the list gets exactly 30 scrolls.
        assertTrue(runAgent("scroll to the end").answer.startsWith("I made progress but ran out of steps"))
        assertEquals(30, actions(list).size)
        // runs() accumulates across the three runAgent calls, in order.
        assertEquals(listOf("finished or asked you something", "password field", "ran out of steps"), runs())
    }
}

package dev.zenbeno.epicai

import dev.zenbeno.epicai.control.Decision
import dev.zenbeno.epicai.control.Need
import dev.zenbeno.epicai.control.Router
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class ChatViewModel {
    // Routes one user turn to the right handler and always winds it down.
    private suspend fun send(chat: Chat, pending: List<Attach>, user: Msg, fromAssist: Boolean, reply: Msg, allowScreen: Boolean, text: String, say: Boolean) {
        // The one place a turn always winds down: record it, hand off the voice,
        // and say — with the right haptic and notification.
        fun finish() {
            // sending is cleared before anything else here, so the input unlocks even when a later
            // step throws.
            reply.thinking = false; reply.status = null; sending = false
            if (reply.text.isNotEmpty() && !reply.error) reply.extra["at"] = System.currentTimeMillis()
            if (reply.text.isNotEmpty()) ChatRepo.save(chat)
            if (reply.text.isNotEmpty() && !reply.error && reply.askScreen == null) Notify.replyDone(reply.text)
            if (reply.error) {
                if (reply.limit) Haptics.warn() else Haptics.fail()
            } else if (reply.text.isNotEmpty() && reply.text != "(stopped)" && reply.askScreen == null) {
                Haptics.done()
            }
            if (say && reply.text.isNotEmpty() && !reply.error && reply.askScreen == null) {
                // Resume listening once the reply has been spoken.
                Speaker.speak(reply.text) { if (live) startListening() }
            } else if (live && reply.askScreen == null) startListening()
        }
        try {
            // A phone-control task left waiting on the last assistant reply carries
            // on when the user answers with a continue word and attaches nothing.
            val lastAsst = chat.messages.lastOrNull { it.role == "assistant" && it !== reply && it.text.isNotEmpty() }
            val resume = lastAsst?.resume
                ?.takeIf { pending.isEmpty() && continueWords.containsMatchIn(user.text.take(60)) }
            // It's used whichever way this turn goes.
            if (resume != null) lastAsst?.resume = null
            val decision = when {
                resume != null -> Decision(Need.CONTROL, "carrying on a phone task")
                // Attachments bypass Router entirely and get a plain answer.
                pending.isNotEmpty() -> Decision(Need.NONE, "something was attached")
                else -> {
                    // Unlike lastAsst, error replies are excluded here. The context passed to
                    // Router is capped at 300 characters.
                    val earlier = chat.messages
                        .lastOrNull { it.role == "assistant" && it.text.isNotEmpty() && !it.error }
                        ?.text?.take(300)
                    Router.decide(user.text, fromAssist, canRead, canControl, earlier)
                }
            }
            when {
                // If no action was taken, fall back to a plain answer.
                decision.need == Need.ACTION -> if (!act(chat, user, reply)) answer(chat, reply, Need.NONE, fromAssist)
                decision.need == Need.CONTROL -> control(chat, user, reply, resume)
                // Needs the screen, but never uninvited: ask once, first.
                decision.need != Need.NONE && decision.ask && !allowScreen -> {
                    reply.thinking = false
                    reply.text = "To answer that I'd need to look at your screen. Allow it just this once?"
                    // The raw prompt is kept so the turn can be re-sent with allowScreen set.
                    // While askScreen is non-null, finish() skips the notification, the haptic,
                    // speech and listening.
                    reply.askScreen = text
                }
                else -> answer(chat, reply, decision.need, fromAssist)
            }
        } catch (e: CancellationException) {
            // Keep what had streamed instead of discarding the whole turn;
            // mark it and let finish() persist and unlock.
            if (reply.text.isEmpty()) reply.text = "(stopped)"
            // A cancelled turn still gets saved, because "(stopped)" makes the text non-empty and
            // finish() only saves non-empty replies.
            throw e  // cooperative cancellation must propagate to its caller, not be swallowed
        } catch (e: LimitReached) {
            reply.text = e.message ?: "You've used today's tokens."; reply.error = true; reply.limit = true
            // This runs on App.scope rather than in this turn, so the notice is still sent after
            // the turn unwinds.
            App.scope.launch { sendLimitNotice() }
        } catch (e: Exception) {
            reply.text = if (reply.text.isEmpty()) "I couldn't reach the AI right now: ${e.message}" else reply.text
            // Text that had already streamed is kept and not flagged as an error. Only the
            // fallback message above marks the turn as failed.
            reply.error = reply.text.startsWith("I couldn't")
        } finally { finish() }
    }

    // Words that carry a phone-control task across turns: "yes / ok / sounds good /
    // go ahead" etc.
    private val continueWords = Regex("""^\s*(yes|yep|yeah|yup|sure|ok(ay)?|alright|proceed|go( ahead)?|do it|please do|confirm(ed)?|sounds good|correct|right|exactly)\b""", RegexOption.IGNORE_CASE)
}

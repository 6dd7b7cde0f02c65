/*
 * Classifies a chat request into one of the Need values: a direct phone action, phone control,
 * reading the screen's text, seeing its look, or nothing. decide runs cheap regex checks in a
 * fixed order: action phrases, then control commands, then the screen mode from Store, then
 * references to on-screen things, then short requests opened from another app. Only requests that
 * stay ambiguous (possible control verbs or vague pronouns) go to classify, which asks the model
 * through EpicApi and maps its JSON reply back to a Decision. Every screen outcome goes through
 * decideScreen, which sets the ask flag when the mode is "ask".
 */
package dev.zenbeno.epicai.control

import dev.zenbeno.epicai.EpicApi
import dev.zenbeno.epicai.Store

/**
 * Decides what a request needs from the phone: a direct action, phone control, the screen's
 * text or its look, or nothing at all.
 */
object Router {
    // leading assistant-filler a user may prepend to a command ("yeah i want you to open …")
    private const val LEAD = "(?:(?:yeah|yes|yep|yup|ok|okay|sure|please|pls|plz|now|then|just|hey|hi|can|could|would|will|you|u|help|me|to|and|also|so|try|go ahead and|go ahead|i want you to|i need you to|i'd like you to|i want to|i wanna|want you to|let's|lets|epic ai|epic|ai)\\b[\\s,.!]*)*"

    /**
     * Anchored at the start: LEAD can swallow any run of filler words before the verb, so "ok
     * please open settings" matches on "open" after LEAD consumes "ok " and "please ".
     */
    private val control = Regex("^\\W*$LEAD(open|launch|go to|tap|click|press|scroll|swipe|go back|" +
        "go home|take a screenshot|turn (on|off)|switch (on|off)|enable|disable|" +
        "set (an |a )?(alarm|timer)|install|uninstall|close|mute|unmute|" +
        "(next|previous|prev|last) (video|reel|short|story|slide|page|song|track|photo|picture|post|episode|chapter|one|tab|item)s?|" +
        "skip( (this|that|the|it|ad|video|reel|song|track|story|intro))*|play (the )?next|" +
        "go (up|down|next|previous|forward)|like (this|that|it|the) (video|reel|short|post|photo|picture|story|song))\\b",
        RegexOption.IGNORE_CASE)
    // phone jobs that need a real action: device control (flashlight, volume), personal
    // assistant duties (alarms, calls, navigation, media) and app settings.
    private val action = Regex("^\\W*$LEAD((set|create|add|make|start|schedule|put|book|new|cancel|delete|stop|show|open)( me)?( an?| the| my| new)* ?(alarms?|timers?|reminders?|events?|appointments?|meetings?|stopwatch)|" +
        "wake me|remind me|remind us|add (this |it )?to (my )?calendar|" +
        "(call|dial|phone|ring) (my |the |mr\\.? |mrs\\.? |dr\\.? )?[a-z0-9+]|" +
        "(navigate|directions|route|drive|take me|walk|get me) (to|home|me|there)|how (do i|can i|to) get to|" +
        "(play|pause|resume|stop|skip) (the |some |my |this )?(music|songs?|tracks?|playlists?|podcasts?|audio|playback)|" +
        "(next|previous|prev|last) (song|track)|" +
        "play (some )?[a-z0-9 ]{2,40} (on|in|with) (spotify|youtube music|youtube|apple music|deezer|soundcloud)|" +
        "(turn|switch|toggle|put)( the| my)? (flashlight|torch|light|volume|sound|ringer|ringtone|brightness)|" +
        "(flashlight|torch)\\b|volume (up|down|to|at|max|min)|(turn|make) (it|the volume|the sound) (up|down|louder|quieter|lower|higher)|" +
        "(mute|unmute)\\b|what('?s| is| was)? (my |the )?(battery|charge)|how much (battery|charge)|" +
        "battery (level|percent))",
        RegexOption.IGNORE_CASE)
    // app settings live inside epic AI — naming one plus a verb means it's an app action
    private val appSettingWords = Regex(
        "\\b(read (answers|replies|it) aloud|speak (answers|replies)|haptics?|vibrations?|" +
        "answer notifications?|notify me (when|if)|inline (visuali[sz]ations?|charts?)|" +
        "screen access|phone control|confirm(ation)? (risky|before)|risky actions|" +
        "listen straight away|ai features|(epic ai|the app|this app)('s)? settings?)\\b",
        RegexOption.IGNORE_CASE)
    /**
     * Only counts together with appSettingWords: "turn off haptics" matches both and becomes
     * ACTION, while "turn" or "haptics" alone does neither.
     */
    private val settingVerbs = Regex(
        "\\b(turn|switch|set|change|enable|disable|toggle|make|stop|start|allow|don'?t|do not|how (do|can) i)\\b",
        RegexOption.IGNORE_CASE)
    // an explicit reference to the phone leaves no doubt, even when it doesn't open with a verb
    private val controlHint = Regex(
        "\\b(on my phone|for me on my phone|in the app|using my phone|(control|use|take over|take control of) my (screen|phone)|" +
        "do (that|it|this) for me|on my screen for me)\\b",
        RegexOption.IGNORE_CASE)
    /**
     * Uses the same start anchor and filler as control, but a match only sends the request on to
     * classify and never decides on its own.
     */
    private val maybeControl = Regex(
        "^\\W*$LEAD(send|text|message|call|play|search|find|look up|check|reply|post|share|order|book|add|" +
        "create|write|set|change|clear|type|enter|input|fill in|select|copy|paste|delete|remove|drag|navigate|" +
        "dial|toggle|rotate|record|zoom|edit)\\b", RegexOption.IGNORE_CASE)
    // A deictic reference followed by a concrete noun, or an explicit mention of the screen.
    private val deictic = Regex(
        "\\b(this (screen|page|app|post|tweet|reel|story|comment|number|figure|table|graph|chart|result|" +
        "benchmark|image|photo|picture|message|email|article|text|chat|video|song|ad|error|code|" +
        "screenshot|website|site|document|file|notification|conversation|thread|recipe|product|listing)|" +
        "(these|those) (numbers|figures|stats|statistics|results|metrics|specs|benchmarks|values|words|lines|" +
        "items|options|answers|questions|photos|pictures|images|messages|posts|comments|emails|files|links|" +
        "prices|charts|graphs|tables)|" +
        "on (my|the) screen|what am i (looking|seeing)|what('?s| is) (this|that|on)\\b|" +
        "(read|translate|summari[sz]e|explain|describe|analy[sz]e|proofread|fix|improve|rewrite|reply to|" +
        "answer|solve|check|tell me about|look at|identify) (this|that|it|these|the (page|screen|message|text|" +
        "email|post|code|question|image|photo))|what does (this|that|it) (say|mean)|who is (this|that|he|she)|" +
        "where is this|what (app|site|page) is this|look at my screen|see my screen|my screen)\\b",
        RegexOption.IGNORE_CASE)
    /**
     * Once the screen is needed, these words pick VISUAL over TEXT.
     */
    private val visual = Regex(
        "\\b(image|photo|picture|look(s)? like|colou?r|meme|logo|chart|graph|diagram|video|draw|design|layout|icon|" +
        "screenshot|map|ui|what am i looking at|who is)\\b", RegexOption.IGNORE_CASE)
    // Pronouns that may point at something on screen without naming it ("summarize that",
    // "fill it in", "what does it say").
    private val vague = Regex(
        "\\b(it|that|this|these|those|them|he|she|they|here|there)\\b", RegexOption.IGNORE_CASE)

    /** [recent] is the beginning of the previous answer in the chat, if any. */
    suspend fun decide(
        text: String,
        fromAssist: Boolean,
        canRead: Boolean,
        canControl: Boolean,
        recent: String? = null
    ): Decision {
        val q = text.trim()
        // Whitespace runs split the words and empty pieces are dropped, so an empty request counts
        // 0 words and "translate this page" counts 3.
        val wordCount = q.split(Regex("\\s+")).filter { it.isNotEmpty() }.size
        // Checked first, so a phone job wins even where control would also match: "open alarms"
        // matches both action and control and becomes ACTION. Only the first 120 characters are
        // searched.
        if (action.containsMatchIn(q.take(120)) ||
            (appSettingWords.containsMatchIn(q) && settingVerbs.containsMatchIn(q)))
            return Decision(Need.ACTION, "something the phone can do directly")
        // Needs both canControl and Store.controlEnabled; the command pattern is searched in the
        // first 100 characters, while an explicit phone reference may appear anywhere in the text.
        if (canControl && Store.controlEnabled && (control.containsMatchIn(q.take(100)) || controlHint.containsMatchIn(q)))
            return Decision(Need.CONTROL, "you asked me to do something on the phone")

        // Read only after the action and control checks, so those two outcomes never depend on the
        // screen mode.
        val mode = Store.screenMode
        // Screen access switched off: nothing is read from the screen.
        if (mode == "off") return Decision(Need.NONE, "screen access is off")
        // With "always", no relevance check is made and the ask flag is never set; the only choice
        // left is VISUAL or TEXT.
        if (mode == "always") return Decision(
            if (visual.containsMatchIn(q)) Need.VISUAL else Need.TEXT, "screen access is always on")

        // A reference with a concrete object reads the screen on its own.
        if (deictic.containsMatchIn(q))
            // A concrete on-screen reference settles it without the model; visual words still
            // choose VISUAL or TEXT.
            return decideScreen(mode, visual.containsMatchIn(q), "you referred to what's on screen")

        // Opened from another app with little or no question: the screen is the subject.
        if (fromAssist && (q.isEmpty() || wordCount <= 2))
            // Covers an empty request (0 words) and very short ones such as "translate" or "why",
            // which then read the screen's text.
            return decideScreen(mode, false, "opened from another app with no question")

        // A possible control command or a vague reference is left to the model;
        // anything else is a general question.
        val maybeScreen = vague.containsMatchIn(q)
        // Anything that matches neither a possible control verb (with control available) nor a
        // vague pronoun (with reading available) is answered as NONE, with no model call.
        return if ((maybeControl.containsMatchIn(q.take(100)) && canControl && Store.controlEnabled) ||
            (canRead && maybeScreen))
            classify(q, mode, fromAssist, canRead, canControl, recent = recent)
        else Decision(Need.NONE, "a general question")
    }

    /**
     * Builds a system prompt, sends it with the request cut to 500 characters, and keeps only the
     * mode word from the reply.
     */
    private suspend fun classify(q: String, mode: String, fromAssist: Boolean, canRead: Boolean, canControl: Boolean, recent: String? = null): Decision {
        // The prompt changes with fromAssist, recent, canRead and canControl. Double quotes in
        // recent become spaces so they cannot close the quoted excerpt early.
        val ask = "Decide how an assistant on an Android phone should handle the user's request. " +
            "Reply with ONLY JSON: {\"mode\":\"none|text|visual|control|action\"}.\n" +
            "action = a simple thing the phone can do directly, no screen needed: set an alarm, " +
            "timer, reminder or calendar event, call or message someone, navigate, play music or " +
            "control playback, flashlight, volume, battery, open an app, or change an epic AI setting.\n" +
            "none = general knowledge, writing or chat; nothing on the phone is needed.\n" +
            "text = needs to read the text currently on the user's screen (\"summarise this\", " +
            "\"reply to him\").\n" +
            "visual = needs to see the screen's look (photos, memes, layouts, charts, video).\n" +
            "control = the user wants the assistant to DO something in apps on the phone " +
            "(open, search in an app, send, play, change a setting).\n" +
            "The request came " + (if (fromAssist) "from the assistant gesture while the user was " +
            "inside another app, so words like 'this' or 'it' usually refer to the screen" else
            "from inside the epic AI app. If it points at something (this, that, it, here, an " +
            "error, a page, a colour) that neither the message nor the previous answer explains, it means what is on the " +
            "screen: answer text or visual, not none") + ". " +
            (if (recent != null) "The previous answer in this chat began: \"${recent.replace('"', ' ')}\". " +
                "A message that clearly continues that answer needs no screen. " else "") +
            "Screen reading " + (if (canRead) "is" else "is not") + " available; phone control " +
            (if (canControl) "is" else "is not") + " available."
        // Any Exception from the call becomes an empty reply, which matches no mode and falls to
        // the else branch below.
        val r = try {
            EpicApi.complete(listOf(
                EpicApi.text("system", ask),
                EpicApi.text("user", q.take(500)),
            ))
        } catch (e: Exception) {
            ""
        }
        // Finds the first "mode":"…" pair anywhere in the reply, so extra prose around the JSON is
        // tolerated; values outside the five listed count as unparseable.
        return when (Regex("\"mode\"\\s*:\\s*\"(none|text|visual|control|action)\"").find(r)?.groupValues?.get(1)) {
            "action" -> Decision(Need.ACTION, "something the phone can do directly")
            "control" -> if (canControl && Store.controlEnabled)
                // The model's control verdict is checked again against canControl and
                // Store.controlEnabled, so a disabled feature turns it into NONE.
                Decision(Need.CONTROL, "needs actions on the phone") else
                Decision(Need.NONE, "phone control unavailable")
            "visual" -> decideScreen(mode, true, "needs to see the screen")
            "text" -> decideScreen(mode, false, "needs to read the screen")
            "none" -> Decision(Need.NONE, "a general question")
            // unparseable reply
            else -> if (fromAssist) decideScreen(mode, false, "opened from another app")
                else Decision(Need.NONE, "a general question")
        }
    }

    /**
     * The ask flag is true only in "ask" mode; for example, mode "ask" with visual true gives
     * Decision(VISUAL, relevance, ask = true).
     */
    private fun decideScreen(mode: String, visual: Boolean, relevance: String) =
        Decision(if (visual) Need.VISUAL else Need.TEXT, relevance, ask = mode == "ask")
}

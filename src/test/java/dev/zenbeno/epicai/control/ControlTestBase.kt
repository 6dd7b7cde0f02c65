/*
 * Shared fixture for the control tests. It starts the stub server, installs a launchable Notes
 * package, connects EpicAccessibilityService under Robolectric, hands it a fixed seven-node screen
 * and builds a ChatViewModel on top. Every node's action listener bumps changes and rewrites the
 * title, so each performed action looks like a screen change to the code under test. The until
 * helper pumps the main looper so the app's coroutines and delays advance. The reader helpers
 * return what the stub, the nodes, the overlay windows and AgentLog recorded.
 */
package dev.zenbeno.epicai.control

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import dev.zenbeno.epicai.App
import dev.zenbeno.epicai.ChatViewModel
import dev.zenbeno.epicai.Consent
import dev.zenbeno.epicai.Store
import dev.zenbeno.epicai.StubServer
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The accessibility service connected over a made-up Notes screen, a chat, and the stub. */
abstract class ControlTestBase {
    init { StubServer.start() }

    val app: App get() = ApplicationProvider.getApplicationContext()
    lateinit var ctl: ServiceController<EpicAccessibilityService>
    val svc get() = ctl.get()
    lateinit var vm: ChatViewModel

    // The screen: 1 title, 2 search field, 3 "New note", 4 list, 5 "Milk", 6 password, 7 "Send".
    lateinit var title: AccessibilityNodeInfo
    lateinit var search: AccessibilityNodeInfo
    lateinit var newNote: AccessibilityNodeInfo
    lateinit var list: AccessibilityNodeInfo
    lateinit var password: AccessibilityNodeInfo
    lateinit var send: AccessibilityNodeInfo
    /** Any action on the screen changes the title, as a real app's screen would change. */
    var changes = 0

    @Before fun connect() {
        StubServer.reset()
        // Clearing the bridge and the log means runs() and steps() count only this test's runs.
        // The Store switches give smart screen mode, control on and risky taps confirmed, which
        // individual tests then change.
        Consent.agree()
        AssistBridge.reset(); AgentLog.clear(app)
        Store.screenMode = "smart"; Store.controlEnabled = true; Store.confirmRisky = true
        // The package plus a launcher activity make the package manager report an installed app
        // labelled "Notes". This is the label the screen header and the open_app lookup are
        // expected to find.
        val info = ApplicationInfo().apply { packageName = "com.example.notes"; nonLocalizedLabel = "Notes" }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = info.packageName; applicationInfo = info })
        val main = ComponentName(info.packageName, "com.example.notes.Main")
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = "Notes"
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        ctl = Robolectric.buildService(EpicAccessibilityService::class.java).create()
        // onServiceConnected is protected in AccessibilityService, so reflection calls it the way
        // the system would after binding.
        EpicAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
        screen("com.example.notes")
        vm = ChatViewModel(app)
    }

    @After fun disconnect() { ctl.destroy() }

    /**
     * Builds one visible node with the given class, text, bounds and package, adds kids as
     * children, and applies more for extra flags. The action listener is installed last, so any
     * action is recorded by the shadow and also counted.
     */
    fun node(cls: String, text: String?, r: Rect, pkg: String, vararg kids: AccessibilityNodeInfo, more: AccessibilityNodeInfo.() -> Unit = {}) =
        AccessibilityNodeInfo.obtain().apply {
            className = cls; this.text = text; setBoundsInScreen(r); isVisibleToUser = true; packageName = pkg
            kids.forEach { shadowOf(this).addChild(it) }
            more()
            shadowOf(this).setOnPerformActionListener(ShadowAccessibilityNodeInfo.OnPerformActionListener { _, _ ->
                changes++; title.text = "Shopping list $changes"; true })
        }

    /**
     * Rebuilds all seven nodes under pkg and sets them as the active window's root. Calling it
     * again, as with a blocked package, replaces the whole screen.
     */
    fun screen(pkg: String) {
        title = node("android.widget.TextView", "Shopping list", Rect(0, 0, 300, 40), pkg)
        search = node("android.widget.EditText", null, Rect(0, 40, 300, 80), pkg) { isEditable = true; isClickable = true; hintText = "Search" }
        newNote = node("android.widget.Button", "New note", Rect(0, 80, 150, 120), pkg) { isClickable = true }
        list = node("android.widget.ListView", null, Rect(0, 120, 300, 300), pkg,
            node("android.widget.TextView", "Milk", Rect(0, 120, 300, 160), pkg)) { isScrollable = true }
        // The password field holds text so tests can check that text never reaches a model
        // request.
        password = node("android.widget.EditText", "hunter2", Rect(0, 300, 300, 340), pkg) { isEditable = true; isPassword = true }
        send = node("android.widget.Button", "Send", Rect(0, 340, 150, 380), pkg) { isClickable = true }
        shadowOf(svc).setRootInActiveWindow(node("android.widget.FrameLayout", null, Rect(0, 0, 320, 470), pkg,
            title, search, newNote, list, password, send))
    }

    /** Runs the main looper (the app's coroutines and delays) until [cond] holds. */
    fun until(cond: () -> Boolean) {
        // Wall-clock limit of 30 seconds. Each pass advances the looper by 300 ms of scheduler
        // time, and the short sleep lets work on other threads land before cond is checked again.
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            Thread.sleep(5)
        }
    }

    /**
     * Waits on vm.sending, so it returns only once the whole turn has ended, including any
     * phone-control run it started.
     */
    fun sendAndWait(text: String, fromAssist: Boolean = false) { vm.send(text, fromAssist); until { !vm.sending } }

    fun lastReply() = vm.chat.messages.last()

    /** Every chat call the stub got, newest last, as the text the model was sent. */
    fun requests(): List<String> = JSONArray(StubServer.get("/stub/requests")).let { a ->
        (0 until a.length()).map { a.getJSONObject(it).getJSONArray("messages").toString() } }

    fun actions(n: AccessibilityNodeInfo) = shadowOf(n).performedActions

    /**
     * The overlay views the service added through its WindowManager, read from Robolectric's
     * shadow of that manager.
     */
    fun views(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(svc.getSystemService(WindowManager::class.java)).views

    /**
     * Searches every overlay window depth-first for a TextView whose text equals text exactly,
     * returning the first match or null.
     */
    fun find(text: String): TextView? {
        fun walk(v: View): TextView? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { walk(v.getChildAt(it)) }
            else -> null
        }
        return views().firstNotNullOfOrNull { walk(it) }
    }

    /** Outcome categories of the runs AgentLog kept. */
    fun runs() = AgentLog.raw(app).lines().filter { it.contains("\"t\":\"r\"") }.map { JSONObject(it).getString("how") }

    /**
     * AgentLog.raw holds one JSON object per line. Step lines carry "t":"s" with the action name
     * under "a", just as run lines carry "t":"r" with the outcome under "how".
     */
    fun steps() = AgentLog.raw(app).lines().filter { it.contains("\"t\":\"s\"") }.map { JSONObject(it).getString("a") }
}

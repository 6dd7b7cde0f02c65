package dev.zenbeno.epicai.control

import dev.zenbeno.epicai.App

/**
 * Gets the current screen for an answer: the assistant's fresh snapshot first, else the
 * accessibility service's reading (with a screenshot when the look is needed).
 */
object ScreenSource {
    /** The assistant's snapshot counts as the current screen for this long. */
    private const val FRESH_MS = 5 * 60_000L

    /** Null for apps that are never read ([Agent.blocked]), epic AI's own screen, and screens
     *  with nothing readable on them. */
    suspend fun gather(need: Need): ScreenContext? {
        val own = App.instance.packageName
        // An older snapshot is ignored and the accessibility reading is used instead.
        val b = AssistBridge.data?.takeIf { System.currentTimeMillis() - it.at < FRESH_MS }
        // A snapshot with neither text nor picture also falls through to the service reading.
        if (b != null && (b.text.isNotBlank() || b.shot != null)) {
            val pkg = b.pkg.orEmpty()
            val app = if (pkg.isEmpty()) "the app on screen" else label(pkg)
            // Both the package name and the app's label are checked against the block list.
            if (Agent.blocked.containsMatchIn(pkg) || Agent.blocked.containsMatchIn(app)) return null
            // pictureSkipped is true whenever no picture is sent, even for a visual need without a
            // screenshot.
            val image = if (need == Need.VISUAL) b.shot else null
            return ScreenContext(app, b.text, image, pictureSkipped = image == null)
        }
        val svc = EpicAccessibilityService.instance ?: return null
        val read = svc.read() ?: return null
        // epic AI's own package is left out here, as are blocked apps by package or name.
        if (read.pkg == own || Agent.blocked.containsMatchIn(read.pkg) || Agent.blocked.containsMatchIn(read.appName)) return null
        val text = read.plainText()
        val image = if (need == Need.VISUAL) svc.screenshot() else null
        // With no text and no picture there is nothing to answer from.
        if (text.isBlank() && image == null) return null
        return ScreenContext(read.appName, text, image, pictureSkipped = image == null)
    }

    /**
     * The service's label first, then the package manager's, and when both fail the package name
     * itself.
     */
    private fun label(pkg: String): String = EpicAccessibilityService.instance?.labelOf(pkg) ?: try {
        val pm = App.instance.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    } catch (_: Exception) { pkg }
}

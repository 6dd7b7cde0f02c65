package dev.zenbeno.epicai.ui

/**
 * Navigation hand-off for the settings window: which tab to land on when it closes or
 * next opens.
 */
internal object SettingsNav {
    /**
     * The tab to land on after settings closes; null = default tab. @Volatile: written
     * and read from different threads.
     */
    @Volatile var preset: String? = null

    /**
     * The screen to land on when the settings window next opens; null = open on the
     * default (first) tab. @Volatile: written and read from different threads.
     */
    @Volatile var start: String? = null
}

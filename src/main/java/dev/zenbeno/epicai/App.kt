/*
 * Sets up process-wide state once per launch: it exposes the running Application and two shared
 * coroutine scopes, then loads each service in a fixed order during onCreate.
 */
package dev.zenbeno.epicai

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class App : Application() {
    companion object {
        lateinit var instance: App
            private set
        /**
         * SupervisorJob keeps one failed child from cancelling the rest of the scope.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Store.init(this)
        Auth.load()
        Connectors.load()
        Shelf.load()
        Feedback.installCrashHandler()
        ChatRepo.load()
        Notify.install(this)
        // An account already signed in syncs at start, as after sign-in.
        if (Auth.account.value != null) scope.launch { ChatRepo.sync(); Memory.refresh() }
    }
}

package app.analytics

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the app state's work on the captured scope.
 *
 * @property appState the app-lifetime backend container.
 * @property scope the scope to run the pipeline on.
 */
private class RunInScopeLambda(private val appState: AppStateHolder, private val scope: CoroutineScope) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        // Uses the captured scope, not the launch receiver, so work outlives the launching
        // coroutine's scope.
        appState.start(scope)
    }
}

package app.analytics

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the scheduler.
 *
 * @property scheduler the shared upload scheduler.
 */
private class ExecuteTaskLambda(private val scheduler: UploadScheduler) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The receiver scope is unused; the scheduler runs in whatever coroutine launched this.
        scheduler.start()
    }
}

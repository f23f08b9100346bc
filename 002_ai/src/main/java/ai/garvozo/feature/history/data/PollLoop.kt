package ai.garvozo.feature.history.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Refreshes [HistoryRepository] every [intervalMillis] while the scope is active,
 * and clears the repository's job once [shouldContinue] returns false.
 */
internal class PollLoop(
    private val intervalMillis: Long,
    private val repository: HistoryRepository,
    private val shouldContinue: () -> Boolean,
) {
    suspend fun runLoop(scope: CoroutineScope) {
        while (scope.isActive) {
            // The delay comes first, so the first refresh happens one interval after start.
            delay(intervalMillis)
            repository.refresh()
            if (!shouldContinue()) {
                // The job is cleared only on this self-stop. Cancellation exits at delay without
                // touching it.
                repository.job = null
                return
            }
        }
    }
}

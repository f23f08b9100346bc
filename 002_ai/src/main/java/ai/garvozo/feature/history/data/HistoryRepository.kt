package ai.garvozo.feature.history.data

import common.AppEvent
import common.AppEvents
import common.HistoryState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The account's summaries from the backend; [job] is the poll that runs while one is in progress.
 * It lives as long as the app: from its creation it clears itself on each [AppEvent.Reset] of
 * [events].
 */
class HistoryRepository(
    events: Flow<AppEvent> = AppEvents.flow,
    // One thread at a time, so the poll and the collector never write job together.
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1)),
) {
    var job: Job? = null
    val state = MutableStateFlow<HistoryState>(HistoryState.Idle)

    init {
        // Undispatched, so the collector is subscribed before the constructor returns and no
        // Reset emitted after that is missed.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { events.collect(HistoryStateCollector(this@HistoryRepository)) }
    }

    /** Loads the summaries into [state]. */
    suspend fun refresh() {} // A stand-in until the backend task loads the summaries.

    /** Starts a [PollLoop] that refreshes until no summary is in progress, unless one runs already. */
    fun pollWhileInProgress(intervalMillis: Long = POLL_INTERVAL_MILLIS) {
        if (job != null) return
        // Started only once assigned, so the loop's own clearing of job cannot come first.
        job = scope.launch(start = CoroutineStart.LAZY) {
            PollLoop(intervalMillis, this@HistoryRepository, ::inProgress).runLoop(this)
        }.also { it.start() }
    }

    // In progress: a status the close guard also counts as in flight.
    private fun inProgress(): Boolean =
        (state.value as? HistoryState.Loaded)?.summaries.orEmpty().any { it.status.uppercase() in IN_PROGRESS }

    private companion object {
        const val POLL_INTERVAL_MILLIS = 5_000L
        val IN_PROGRESS = setOf("PENDING", "UPLOADING", "TRANSCRIBING", "DIARIZING")
    }
}

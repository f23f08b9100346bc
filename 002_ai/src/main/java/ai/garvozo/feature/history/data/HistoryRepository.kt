package ai.garvozo.feature.history.data

import ai.garvozo.auth.AuthApiException
import app.analytics.BackendClient
import common.AppEvent
import common.AppEvents
import common.HistoryState
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

/**
 * The account's summaries from the backend ([api]); [job] is the poll that runs while one is in progress.
 * It lives as long as the app: from its creation it clears itself on each [AppEvent.Reset] of
 * [events], and reloads on each value of [refreshOn] (a sign-in, a job's new status).
 */
class HistoryRepository(
    private val api: BackendClient,
    events: Flow<AppEvent> = AppEvents.flow,
    // One thread at a time, so the poll and the collector never write job together.
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1)),
    refreshOn: Flow<Any?> = emptyFlow(),
) {
    var job: Job? = null
    val state = MutableStateFlow<HistoryState>(HistoryState.Idle)

    init {
        // Undispatched, so the collector is subscribed before the constructor returns and no
        // Reset emitted after that is missed.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { events.collect(HistoryStateCollector(this@HistoryRepository)) }
        // Each value runs a full refresh, which may also start the poll.
        scope.launch { refreshOn.collect { refresh() } }
    }

    /**
     * Loads the summaries into [state] and polls while one is in progress. Signed out there is
     * nothing to load; a failed load keeps what was loaded.
     */
    suspend fun refresh() {
        // Signed out, the state keeps what it held; only a Reset clears it.
        if (api.token == null) return
        state.value = try {
            HistoryState.Loaded(api.request(HttpMethod.Get, "/summaries").body<List<SummaryDto>>())
        } catch (e: AuthApiException) {
            // A failed request (AuthApiException) leaves the state as it was and starts no poll.
            // Any other exception reaches the caller.
            return
        }
        if (inProgress()) pollWhileInProgress()
    }

    /** Starts a [PollLoop] that refreshes until no summary is in progress, unless one runs already. */
    fun pollWhileInProgress(intervalMillis: Long = POLL_INTERVAL_MILLIS) {
        // At most one poll runs. PollLoop clears job when it ends, so a later refresh can start
        // another.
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
        /**
         * Compared with the status uppercased, so the backend's casing does not matter.
         */
        val IN_PROGRESS = setOf("PENDING", "UPLOADING", "TRANSCRIBING", "DIARIZING")
    }
}

package app.analytics

import ai.garvozo.auth.AuthApiException
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/**
 * Recordings the backend is processing, with the status it reports for each. A job handed in by
 * [put] is followed through the backend's job list every [pollMillis] until every job has ended.
 */
class JobRepository(
    private val api: BackendClient,
    private val pollMillis: Long = 2_000,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /** Where a job stands on the server; DONE and FAILED are its end. */
    enum class Status { PENDING, UPLOADING, TRANSCRIBING, DIARIZING, DONE, FAILED }

    /** One recording being processed. */
    @Serializable
    data class ProcessingJob(val id: String, val status: Status)

    private val _jobs = MutableStateFlow<List<ProcessingJob>>(emptyList())
    val jobs: StateFlow<List<ProcessingJob>> = _jobs.asStateFlow()
    private var poll: Job? = null

    /** Adds or updates [job], and polls the backend while a job is in flight. */
    fun put(job: ProcessingJob) {
        _jobs.update { list -> list.filterNot { it.id == job.id } + job }
        synchronized(this) {
            if (poll == null) poll = scope.launch { pollWhileInFlight() }
        }
    }

    private suspend fun pollWhileInFlight() {
        while (true) {
            // Ends under put's lock, so a job put as the poll ends starts a new poll.
            synchronized(this) {
                if (_jobs.value.all { it.status == Status.DONE || it.status == Status.FAILED }) return run { poll = null }
            }
            delay(pollMillis)
            try {
                val reported = api.request(HttpMethod.Get, "/jobs").body<List<ProcessingJob>>()
                // A job put while the list was on its way is kept until the next round.
                _jobs.update { mine -> reported + mine.filter { job -> reported.none { it.id == job.id } } }
            } catch (e: AuthApiException.InvalidGrant) {
                // Signed out: the account's jobs are no longer this app's to follow.
                _jobs.value = emptyList()
            } catch (e: AuthApiException) {
                // Offline or failing: the last statuses stay, and the next round asks again.
            }
        }
    }
}

package app.analytics

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Recordings the backend is processing, with the status it reports for each. */
class JobRepository {
    /** Where a job stands on the server. */
    enum class Status { PENDING, UPLOADING, TRANSCRIBING, DIARIZING, DONE, FAILED }

    /** One recording being processed. */
    data class ProcessingJob(val id: String, val status: Status)

    private val _jobs = MutableStateFlow<List<ProcessingJob>>(emptyList())
    val jobs: StateFlow<List<ProcessingJob>> = _jobs.asStateFlow()

    /** Adds or updates [job]. */
    fun put(job: ProcessingJob) {
        _jobs.value = _jobs.value.filterNot { it.id == job.id } + job
    }
}

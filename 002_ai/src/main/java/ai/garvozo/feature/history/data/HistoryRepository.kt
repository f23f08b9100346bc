package ai.garvozo.feature.history.data

import common.HistoryState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

/** The account's summaries from the backend; [job] is the poll that runs while one is in progress. */
class HistoryRepository {
    var job: Job? = null
    val state = MutableStateFlow<HistoryState>(HistoryState.Idle)

    /** Loads the summaries into [state]. */
    suspend fun refresh() {}
}

package ai.garvozo.feature.history.data

import common.AppEvent
import common.HistoryState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Stops polling and clears the history state of [HistoryRepository] when a
 * reset event arrives.
 */
internal class HistoryStateCollector(
    private val repository: HistoryRepository,
) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) = onStateChanged(value)

    private fun onStateChanged(event: AppEvent) {
        // Every event other than Reset is ignored.
        if (event !is AppEvent.Reset) return
        // A null job means nothing is polling, so this is a no-op. After that, the state returns
        // to Idle.
        repository.job?.cancel()
        repository.job = null
        repository.state.value = HistoryState.Idle
    }
}

package common

import ai.garvozo.feature.history.data.SummaryDto

/** What the history screen shows. */
sealed interface HistoryState {
    /** Nothing loaded. */
    data object Idle : HistoryState

    /** The summaries from the backend. */
    data class Loaded(val summaries: List<SummaryDto>) : HistoryState
}

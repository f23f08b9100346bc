/*
 * Tests HistoryRepository's polling loop on runTest's virtual clock: polling keeps going while a
 * summary is still in progress and ends once the state shows none in progress. It also checks that
 * an AppEvent.Reset on the shared event flow cancels a running poll and returns the state to Idle.
 */
package ai.garvozo.feature.history.data

import app.analytics.BackendClient
import common.AppEvent
import common.HistoryState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

class HistoryRepositoryTest {
    /**
     * Builds a Loaded state with one summary; only its status differs between steps.
     */
    private fun loaded(status: String) =
        HistoryState.Loaded(listOf(SummaryDto(id = "s1", sessionId = "r1", status = status, createdAt = "t", updatedAt = "t")))

    @Test fun `polling stops once nothing is in progress and a reset clears it`() = runTest {
        val events = MutableSharedFlow<AppEvent>()
        // Coroutines in backgroundScope are cancelled when runTest finishes, and advanceTimeBy
        // drives their delays.
        val repository = HistoryRepository(BackendClient(), events, backgroundScope)

        repository.state.value = loaded("TRANSCRIBING")
        repository.pollWhileInProgress(1_000)
        // 3.5 virtual seconds spans several 1 s intervals, and the job is still set because the
        // status is still TRANSCRIBING.
        advanceTimeBy(3_500)
        assertNotNull(repository.job)
        // The refresh after the summary is done ends the loop and clears the job.
        repository.state.value = loaded("DONE")
        // One more interval lets the loop see DONE.
        advanceTimeBy(1_000)
        assertNull(repository.job)

        repository.state.value = loaded("PENDING")
        repository.pollWhileInProgress(1_000)
        // assertNotNull returns the job, so its cancellation can be checked after the reset.
        val poll = assertNotNull(repository.job)
        events.emit(AppEvent.Reset)
        // Runs the reset handling that the emit scheduled before the assertions.
        runCurrent()
        assertTrue(poll.isCancelled)
        assertNull(repository.job)
        assertEquals(HistoryState.Idle, repository.state.value)
    }
}

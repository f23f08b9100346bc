/*
 * Checks AppStateHolder.checkVersion against a BackendStub whose minimum and latest versions
 * change between calls. The expected outcomes are a block below the minimum, an update offer until
 * it is dismissed, and no change when the server is unreachable. It also checks compareVersions on
 * a few pairs.
 */
package app.analytics

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import stub.BackendStub

/** The version check against the backend stand-in, and its comparison. */
class AppStateTest {
    @Test
    fun `a version below the minimum blocks, a newer one is offered until dismissed, a failed check changes nothing`() = runBlocking {
        val stub = BackendStub()
        val holder = AppStateHolder(sharedSettings, BackendClient("http://127.0.0.1:${stub.start()}"))
        try {
            stub.minimumVersion = "98.0"
            stub.latestVersion = "98.1"
            holder.checkVersion()
            // The minimum is above the running version, so the state is Blocked with both
            // versions.
            assertEquals(AppUiState.Blocked(AppInfo.version(), "98.0"), holder.uiState.value)
            assertEquals("98.1", holder.availableUpdate.first())
            // A check stores its time, so the stored value is positive.
            assertTrue(sharedSettings.lastUpdateCheckFlow.first() > 0)

            stub.minimumVersion = "0.1"
            holder.checkVersion()
            assertEquals(AppUiState.Ready, holder.uiState.value)
            sharedSettings.setDismissedUpdateVersion("98.1")
            // The dismissed version is no longer offered.
            assertEquals(null, holder.availableUpdate.first())
            stub.latestVersion = "98.2"
            holder.checkVersion()
            // A newer version than the dismissed one is offered again.
            assertEquals("98.2", holder.availableUpdate.first())

            stub.stop()
            stub.minimumVersion = "99.0"
            holder.checkVersion()
            // With the server stopped, the raised minimum is never read, and both the state and
            // the offer stay as they were.
            assertEquals(AppUiState.Ready, holder.uiState.value)
            assertEquals("98.2", holder.availableUpdate.first())
        } finally {
            stub.stop()
        }
    }

    @Test
    fun `versions compare by their numbers`() {
        assertTrue(compareVersions("1.10.0", "1.9.9") > 0)
        assertTrue(compareVersions("1.2", "1.2.1") < 0)
        // Missing parts compare as zero.
        assertEquals(0, compareVersions("1.0", "1.0.0"))
        // The text after the numbers does not count.
        assertEquals(0, compareVersions("2.0.0-beta", "2.0.0"))
    }
}

package app.analytics

import ai.garvozo.clampToScreen
import java.awt.GraphicsEnvironment
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Tag
import org.koin.core.context.GlobalContext

// Surefire's telemetry run: the migration's reports reach the local Sink.
@Tag("telemetry")
class StartTest {
    @Test
    fun `boots as a guest in a centred window after moving the legacy folders, reporting the move and what could not move, and a close with nothing running exits`() {
        val home = tempHome()
        val sink = Sink()
        File(home, ".examplo/data/notes.txt").apply { parentFile.mkdirs() }.writeText("old")
        // Already at the target: it stays there, and the legacy one counts as failed.
        File(home, ".examplo/data/kept.txt").writeText("old")
        // The target file exists before AppRun, so the migration meets the conflict.
        File(AppDirectories.dataDir(), "kept.txt").writeText("new")
        val app = AppRun()
        app.await("Guest")
        app.await("Start recording")

        // Started once by the boot; the recompositions since have not started it again.
        assertTrue(GlobalContext.getOrNull() != null)
        assertEquals("old", File(AppDirectories.dataDir(), "notes.txt").readText())
        assertEquals("new", File(AppDirectories.dataDir(), "kept.txt").readText())
        // Flushing sends the queued reports to the Sink before they are awaited.
        Analytics.flush()
        sink.await("app_dirs_migrated")
        sink.await("app dir migration: 1 director(ies) failed to move")
        sink.stop()

        val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        val size = clampToScreen(1100, 800, screen.width, screen.height)
        // The maximum window bounds leave out the screen's insets and may start at a non-zero
        // origin, hence the offsets.
        val centred = Pair(screen.x + (screen.width - size.width) / 2, screen.y + (screen.height - size.height) / 2)
        // The window may show a moment before it is placed: the bounds are read once it was.
        val window = app.window
        // A timeout is ignored here, so the assertions below report the actual position.
        runCatching { waitFor { onEdt { (window.x to window.y).takeIf { it == centred } } } }
        assertEquals(size.width to size.height, window.width to window.height)
        assertEquals(centred, window.x to window.y)

        app.close()
        assertTrue(app.exited())
    }
}

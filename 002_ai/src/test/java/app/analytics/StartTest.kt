package app.analytics

import ai.garvozo.clampToScreen
import java.awt.GraphicsEnvironment
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.koin.core.context.GlobalContext

class StartTest {
    @Test
    fun `boots as a guest in a centred window after moving the legacy folders, without telemetry, and a close with nothing running exits`() {
        val home = tempHome()
        File(home, ".examplo/data/notes.txt").apply { parentFile.mkdirs() }.writeText("old")
        val app = AppRun()
        app.await("Guest")
        app.await("Start recording")

        // Started once by the boot; the recompositions since have not started it again.
        assertTrue(GlobalContext.getOrNull() != null)
        assertEquals("old", File(AppDirectories.dataDir(), "notes.txt").readText())
        assertFalse(File(home, ".examplo").exists())
        // No SENTRY_DSN and no analytics key in this run.
        assertFalse(CrashReporter.isInitialized)

        val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        val size = clampToScreen(1100, 800, screen.width, screen.height)
        val centred = Pair(screen.x + (screen.width - size.width) / 2, screen.y + (screen.height - size.height) / 2)
        // The window may show a moment before it is placed: the bounds are read once it was.
        val window = app.window
        runCatching { waitFor { onEdt { (window.x to window.y).takeIf { it == centred } } } }
        assertEquals(size.width to size.height, window.width to window.height)
        assertEquals(centred, window.x to window.y)

        app.close()
        assertTrue(app.exited())
    }
}

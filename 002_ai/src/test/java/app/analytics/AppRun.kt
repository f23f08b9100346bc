/*
 * Helpers for running the real app in tests. AppRun starts AppRoot.appContent inside Compose's
 * application on a daemon thread, then finds the one showing ComposeWindow and reads the texts of
 * its merged semantics nodes. It clicks nodes by label and sends window-closing events, all on the
 * event dispatch thread through onEdt. Every lookup retries through waitFor for about 20 s. Sink
 * is a local HTTP server that collects telemetry request bodies so tests can count strings in
 * them.
 */
@file:OptIn(ExperimentalComposeUiApi::class)

package app.analytics

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.window.application
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.net.httpserver.HttpServer
import java.awt.Window
import java.awt.event.WindowEvent
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import java.util.zip.GZIPInputStream
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.io.path.createTempDirectory

/** The program's start as `main` runs it, on a thread of its own, driven through its window's semantics. */
class AppRun {
    /**
     * Counted down when application returns.
     */
    private val ended = CountDownLatch(1)

    init {
        // A daemon thread, so an app that never ends does not keep the JVM alive.
        thread(isDaemon = true) {
            application(exitProcessOnExit = false) { AppRoot.appContent(this) }
            ended.countDown()
        }
    }

    fun exited() = ended.await(20, SECONDS)

    /**
     * Looked up again on each access; singleOrNull gives null when two windows show, so waitFor
     * keeps trying.
     */
    val window: ComposeWindow get() = waitFor { onEdt { Window.getWindows().filterIsInstance<ComposeWindow>().singleOrNull { it.isShowing } } }

    /**
     * Merged nodes carry a button's text on the clickable node itself.
     */
    private fun nodes() = window.let { w -> onEdt { w.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) } } }

    fun texts() = nodes().flatMap { n -> n.config.getOrNull(Text).orEmpty().map { it.text } }

    fun await(text: String) = waitFor { true.takeIf { text in texts() } }

    fun gone(text: String) = waitFor { true.takeIf { text !in texts() } }

    fun click(label: String) {
        // The node must both show the label and have an OnClick action.
        val node = waitFor { nodes().firstOrNull { n -> n.config.getOrNull(Text)?.any { it.text == label } == true && OnClick in n.config } }
        // Runs the click on the event dispatch thread; !! fails if the action is null.
        onEdt { node.config[OnClick].action!!() }
    }

    /** What a window manager's close button sends. */
    fun close() = window.let { w -> onEdt { w.dispatchEvent(WindowEvent(w, WindowEvent.WINDOW_CLOSING)) } }
}

/**
 * invokeLater as the executor runs the block on the event dispatch thread; get throws after 20 s.
 */
fun <T> onEdt(block: () -> T): T = CompletableFuture.supplyAsync(block, SwingUtilities::invokeLater).get(20, SECONDS)

/**
 * 200 tries 100 ms apart give about 20 s before "timed out".
 */
fun <T : Any> waitFor(probe: () -> T?): T {
    repeat(200) {
        probe()?.let { return it }
        Thread.sleep(100)
    }
    error("timed out")
}

/** A fresh home folder; with XDG_* unset (surefire), the app's folders live in it. */
fun tempHome() = createTempDirectory().toFile().also { System.setProperty("user.home", it.path) }

private interface LibC : Library {
    fun setenv(name: String, value: String, overwrite: Int): Int
}

/** Sets a variable that native code (libsecret's D-Bus) reads. */
fun setenv(name: String, value: String) = Native.load("c", LibC::class.java).setenv(name, value, 1)

/**
 * stderr is merged into the returned output; check fails if the process has not ended within 20 s.
 */
fun run(vararg command: String): String =
    ProcessBuilder(*command).redirectErrorStream(true).start().also { check(it.waitFor(20, SECONDS)) }.inputStream.reader().readText()

/** The local listener that SENTRY_DSN and POSTHOG_HOST name in surefire's telemetry run; keeps each request body. */
class Sink {
    private val bodies = CopyOnWriteArrayList<String>()
    // The port is the text after the last colon of POSTHOG_HOST.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", System.getenv("POSTHOG_HOST").substringAfterLast(':').toInt()), 0)

    init {
        server.createContext("/") { ex ->
            val body = ex.requestBody.let { if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it }
            bodies += body.reader().readText()
            // A length of -1 sends no response body.
            ex.sendResponseHeaders(200, -1)
            ex.close()
        }
        server.start()
    }

    // Counts occurrences: "axbx" split on "x" gives three parts, so the count is 2.
    fun count(text: String) = bodies.sumOf { it.split(text).size - 1 }

    fun await(text: String) = waitFor { true.takeIf { count(text) > 0 } }

    fun stop() = server.stop(0)
}

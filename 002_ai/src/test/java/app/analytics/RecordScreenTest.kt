/*
 * Drives the home screen, composed from the app's Koin graph as a guest, and checks three paths.
 * Device choices must reach the capture arguments logged in args. Keyword hits must become desktop
 * notifications. A session error must show in the snackbar. One graph is started lazily for the
 * whole class. recorder and controller resolve the current session scope from SessionRepository on
 * every read. start must run before any test, and stop tears everything down after the last one.
 * Tests wait on visible text or logged lines, except the one that checks that nothing more
 * arrives.
 */
package app.analytics

import ai.garvozo.feature.profile.data.ServerErrorResponse
import ai.garvozo.util.PortalNotification
import androidx.compose.ui.test.*
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.types.Variant
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/** The home screen as a guest, from the program's Koin graph, over the daemon stand-in. */
@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@Timeout(90)
class RecordScreenTest {
    /**
     * Set in start to the file useLoggingDaemon returns; the first test reads its lines for the
     * arguments of each capture.
     */
    private lateinit var args: File
    // One graph for the class: the settings file allows one open store per process.
    private val koin by lazy { startKoin { modules(AppModules.koinModules) }.koin }
    /**
     * Read afresh on every use: sessionScope.value is the current session's scope, and the !!
     * fails with a NullPointerException while none is open.
     */
    private val recorder get() = koin.get<SessionRepository>().sessionScope.value!!.get<RecorderViewModel>()
    private val controller get() = koin.get<SessionRepository>().sessionScope.value!!.get<SessionController>()
    /**
     * Runs the KeywordNotifier built in showHome; stop cancels it only after the recorder has been
     * stopped.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Under the PER_CLASS lifecycle this runs once, so all tests share one temp dir and one daemon
     * setup; useLoggingDaemon runs before the lazy koin is first read.
     */
    @BeforeAll fun start(@TempDir tmp: File) {
        args = useLoggingDaemon(tmp)
        val settings = koin.get<SettingsRepository>()
        // The test classes of one run share the settings file: start from notifications on.
        runBlocking {
            // The first test meets both prompts only because consent and the audio warning are
            // reset here, and the second test needs notifications on.
            settings.setKeywordNotifications(true)
            settings.setRecordingConsent(false)
            settings.setDontShowAudioWarning(false)
            koin.get<AccountRepository>().restore(settings, settings)
        }
    }

    /**
     * The recorder is stopped first because reaching it needs the graph and session scope still
     * open; stopKoin comes last, after the scope is cancelled.
     */
    @AfterAll fun stop() {
        recorder.onAction(RecordingAction.Stop)
        scope.cancel()
        stopKoin()
        // Cleared so the property does not carry into later test classes in the same JVM.
        System.clearProperty("compose.application.resources.dir")
    }

    /** The window's content as AppRoot composes it. */
    private fun ComposeUiTest.showHome() {
        // A new notifier on each call; RootContent's callback hands it every title and body.
        val notifier = KeywordNotifier(koin.get(), scope)
        setContent { WindowFrame { RootContent { title, body -> notifier.post(title, body) } } }
    }

    /**
     * Polls for up to 10 s until a node shows exactly this text; waitUntil throws when time runs
     * out.
     */
    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Two rounds: the microphone, then System audio with its own output device, each meeting one
     * prompt.
     */
    @Test fun `the devices chosen in the dialogs reach the next capture's --device, each start past its prompts until their don't-again`() = runComposeUiTest {
        showHome()
        // Opens the dialog whose button label contains button, picks device, waits until the
        // dialog reports it as Current, then closes it with Done.
        fun choose(button: String, device: String) {
            onNodeWithText(button, substring = true).performClick()
            waitForText(device)
            onNodeWithText(device).performClick()
            waitForText("Current: $device")
            onNodeWithText("Done").performClick()
        }
        // Starts, answers the one prompt this start raises, waits for the logged arguments, then
        // stops so the next round starts clean.
        fun record(expected: String, answer: String) {
            onNodeWithText("Start recording").performClick()
            // The consent prompt before the first start only; the audio warning before System audio.
            onNodeWithText(answer).performClick()
            // endsWith ties the device to the end of a logged line, e.g. one ending in
            // --device-type microphone --device stub-mic.
            waitUntil(timeoutMillis = 10_000) { args.readLines().any { it.endsWith(expected) } }
            onNodeWithText("Stop").performClick()
        }
        choose("Microphone:", "Stand-in microphone")
        record("--device-type microphone --device stub-mic", "Don't ask again")
        // The source switches before choose, so the next start captures system audio and meets the
        // audio warning.
        onNodeWithText("System audio").performClick()
        choose("Output:", "Stand-in system output")
        record("--device-type system --device stub-system", "Don't show again")
    }

    /**
     * Hits go straight into the recorder as session events, so no capture is needed; the exported
     * bus object collects each body in order.
     */
    @Test fun `keyword hits reach the portal while keyword notifications are on, with the speaker's new name`() = runComposeUiTest {
        // AddNotification is called on the D-Bus library's threads while the test thread reads, so
        // the list is thread-safe.
        val bodies = CopyOnWriteArrayList<String>()
        // The portal's notification service, played by the test on the session bus.
        DBusConnectionBuilder.forSessionBus().withShared(false).build().use { bus ->
            bus.requestBusName("org.freedesktop.portal.Desktop")
            // Exported at the path the portal client calls; getValue throws if a notification
            // lacks a body key.
            bus.exportObject("/org/freedesktop/portal/desktop", object : PortalNotification.NotificationPortal {
                override fun AddNotification(id: String, notification: Map<String, Variant<*>>) {
                    bodies += notification.getValue("body").value as String
                }
                override fun getObjectPath() = "/org/freedesktop/portal/desktop"
            })
            // Composed only after the bus name and object exist, so the first notification finds
            // the service.
            showHome()
            // Every hit is from speaker 0 with keyword budget; the body is the quoted keyword, a
            // dash, the speaker's label and the text.
            fun hit(text: String) = recorder.onSessionEvent(SessionEvent.Hit(KeywordHit(0, text, "budget")))
            hit("the budget is late")
            waitUntil(timeoutMillis = 10_000) { bodies.size == 1 }
            // Renames speaker 0 through the only node with a set-text action; onNode fails unless
            // there is exactly one.
            onNode(hasSetTextAction()).performTextReplacement("Ana")
            hit("budget again")
            waitUntil(timeoutMillis = 10_000) { bodies.size == 2 }
            assertEquals(listOf("\"budget\" — Speaker 0: the budget is late", "\"budget\" — Ana: budget again"), bodies)
            // Turned off through the settings file, not the screen; the third hit must post
            // nothing.
            runBlocking { koin.get<SettingsRepository>().setKeywordNotifications(false) }
            hit("no budget")
            // Nothing arrives to wait for, so the test idles and sleeps 1.5 s before checking that
            // the count is still 2.
            waitForIdle()
            Thread.sleep(1500)
            assertEquals(2, bodies.size)
        }
    }

    /**
     * A non-fatal 503 carrying TRANSCRIBER_BUSY: the snackbar shows the code, and the controller's
     * error must return to null within 15 s.
     */
    @Test fun `a session's server error shows in the snackbar and clears once shown`() = runComposeUiTest {
        showHome()
        val error = ApiError.Server(ApiError.ServerResponse(503, ServerErrorResponse("TRANSCRIBER_BUSY")))
        recorder.onSessionEvent(SessionEvent.Error(error, nonFatal = true))
        waitForText("TRANSCRIBER_BUSY")
        waitUntil(timeoutMillis = 15_000) { controller.state.value.error == null }
    }
}

/*
 * Three telemetry-tagged tests, each starting with tempHome and a Sink that receives the reports.
 * Every test acts, then waits on Sink for the text of the payload it expects, and stops Sink at
 * the end. TelemetryTest calls CrashReporter and Analytics directly. The other two start the whole
 * application through AppRun and drive its window by visible text.
 */
package app.analytics

import app.analytics.JobRepository.ProcessingJob
import capture.CaptureSource
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Tag
import org.koin.core.context.GlobalContext

// Surefire's telemetry run: SENTRY_DSN and POSTHOG_HOST name a local Sink.

@Tag("telemetry")
class TelemetryTest {
    @Test
    fun `reports reach the configured hosts while telemetry is on, the default, and none while off`() = runBlocking {
        tempHome()
        val sink = Sink()
        // One settings object for both reporters, so a single setTelemetryEnabled switches both.
        val settings = SettingsRepository(AppContext())
        CrashReporter.init(settings)
        Analytics.init(settings)
        fun send(tag: String) {
            CrashReporter.captureMessage("crash-$tag")
            Analytics.track("event_$tag")
            // Flushed every round, so the event is sent before the setting changes.
            Analytics.flush()
        }
        send("on")
        sink.await("crash-on")
        sink.await("event_on")
        // Off and on again with no wait; nothing from the off round may arrive.
        settings.setTelemetryEnabled(false)
        send("off")
        settings.setTelemetryEnabled(true)
        send("again")
        // Each SDK sends in order: what was sent while off would have come first.
        sink.await("crash-again")
        sink.await("event_again")
        assertEquals(0, sink.count("crash-off") + sink.count("event_off"))
        sink.stop()
    }
}

@Tag("telemetry")
class PreflightWarningTest {
    @Test
    fun `a failed daemon check shows its kind's warning once, reported, until OK`() {
        tempHome()
        val sink = Sink()
        val dir = createTempDirectory().toFile()
        // A wrapper named examplod that runs the current resources dir's examplod with preflight
        // exit 1 and a missing-Vulkan stderr, passing on all arguments.
        File(dir, "examplod").apply {
            val stub = System.getProperty("compose.application.resources.dir") + "/examplod"
            writeText("#!/bin/sh\nEXAMPLOD_PREFLIGHT_EXIT=1 EXAMPLOD_PREFLIGHT_STDERR='libvulkan.so.1: not found' exec $stub \"$@\"\n")
            setExecutable(true)
        }
        // Pointing the resources dir at the wrapper's folder makes the app started next run it.
        System.setProperty("compose.application.resources.dir", dir.path)
        val app = AppRun()
        app.await("No Vulkan driver was found. Local transcription may be slow or unavailable.")
        app.click("OK")
        // OK closes the Audio engine check dialog.
        app.gone("Audio engine check")
        Analytics.flush()
        sink.await("\"kind\":\"vulkan_missing\"")
        // Exactly one preflight_warning_shown event, so the warning showed once.
        assertEquals(1, sink.count("preflight_warning_shown"))
        app.close()
        // Nothing is recording, so closing exits at once.
        assertTrue(app.exited())
        sink.stop()
    }
}

@Tag("telemetry")
class CloseGuardTest {
    @Test
    fun `closing while recording or with jobs pending asks first, Cancel keeps the window, Quit stops the recording and exits`() {
        tempHome()
        val sink = Sink()
        val app = AppRun()
        fun prompt(message: String, answer: String = "Cancel") {
            app.close()
            app.await(message)
            app.click(answer)
        }
        val local = "A local recording is in progress; quitting stops it."
        // Leading space: appended after the recording message.
        val jobs = " 1 job(s) are still processing."
        app.click("Start recording")
        app.click("Start")
        app.await("Stop")
        // Cancel keeps the window, and the prompt then goes.
        prompt(local)
        app.gone(local)
        // A pending job put straight into the repository adds the jobs sentence.
        GlobalContext.get().get<JobRepository>().put(ProcessingJob("1", JobRepository.Status.PENDING))
        prompt(local + jobs)
        // Recording stopped, only the jobs prompt remains.
        app.click("Stop")
        prompt("1 job(s) are still processing. Quit anyway?")
        // A guest's recorder is held to Local: the cloud batch line comes from a session started here.
        val session = GlobalContext.get().getScope("guest").get<RecordingSession>()
        session.start(SourceLocation.Cloud, null, CaptureSource.MICROPHONE, null, File(AppDirectories.dataDir(), "b.wav")) {}
        // Quit exits, stops the session and reports it as abandoned.
        prompt("A recording is in progress; it will be lost if you quit.$jobs", answer = "Quit")
        assertTrue(app.exited())
        assertFalse(session.state.value.isRecording)
        sink.await("\"abandoned\":true")
        sink.stop()
    }
}

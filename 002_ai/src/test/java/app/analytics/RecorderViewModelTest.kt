package app.analytics

import ai.garvozo.auth.UserAccountDto
import ai.garvozo.feature.profile.data.ServerErrorResponse
import app.analytics.RecordingAction.*
import capture.AudioCapturer
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.TimeUnit
import javax.sound.sampled.*
import kotlin.random.Random
import kotlin.test.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.*
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

/** The recorder as AppModules builds it, over the daemon stand-in. */
@Timeout(60)
class RecorderViewModelTest {
    @TempDir lateinit var tmp: File
    private val account = MutableStateFlow<UserAccountDto?>(null)
    private val session = RecordingSession(AudioCapturer())
    private val recorder by lazy { RecorderViewModel(AudioCapturer(), session, SettingsRepository(AppContext()), account) {} }
    private val state get() = recorder.state.value
    private val message get() = (state.message as MessageText.Str?)?.value
    private val recording get() = state.isRecording && session.state.value.isRecording

    @BeforeTest fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @AfterTest fun tearDown() {
        session.stop()
        Dispatchers.resetMain()
    }

    private fun act(vararg actions: RecordingAction) = actions.forEach(recorder::onAction)

    @Test fun `a Local recording saves under the data dir what the daemon sent`() {
        val pcm = Random(5).nextBytes(6000)
        val wav = File(tmp, "in.wav")
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), AudioFormat(16000f, 16, 1, true, false), 3000), AudioFileFormat.Type.WAVE, wav)
        val args = useLoggingDaemon(tmp, wav)
        act(Start(emptyList()))
        // What the close guard reads.
        assertEquals(RecordingSession.State(isRecording = true, location = SourceLocation.Local), session.state.value)
        val end = System.nanoTime() + 10_000_000_000
        fun out() = args.takeIf { it.exists() }?.readText()?.substringAfter("--output ", "")?.substringBefore(" --device-type")
        // Until the daemon has saved three 100 ms frames.
        while (out().isNullOrEmpty() || File(out()!!).length() <= 44 + 3 * 3200) check(System.nanoTime() < end).also { Thread.sleep(50) }
        act(Stop)
        ProcessHandle.of(File(tmp, "pid").readText().trim().toLong()).ifPresent { it.onExit().get(10, TimeUnit.SECONDS) }
        assertEquals(File(AppDirectories.dataDir(), "recordings"), File(out()!!).parentFile)
        val saved = AudioSystem.getAudioInputStream(File(out()!!)).use { it.readAllBytes() }
        assertTrue(saved.size >= 3 * 3200 && saved.size % 3200 == 0)
        assertTrue(ByteArray(saved.size) { pcm[it % pcm.size] }.contentEquals(saved), "the file differs from what was sent")
    }

    @Test fun `a guest or a plan without cloud is held to Local, also when the plan changes`() {
        fun tryCloud() = act(SetTranscriptionMode(SourceLocation.Cloud), ToggleRealtime(true), ToggleKeywordSearch(true), TogglePartialSummaries(true))
        fun assertLocal() = with(state) {
            assertEquals(SourceLocation.Local, transcriptionMode)
            assertFalse(isRealtimeEnabled || isKeywordSearchEnabled || isPartialSummariesEnabled || isCloudEnabled)
        }
        tryCloud()
        assertLocal()
        assertEquals("Sign in to use cloud transcription.", message)
        account.value = user(Plan.Free)
        tryCloud()
        assertLocal()
        assertEquals("Your plan does not include cloud transcription.", message)
        account.value = user(Plan.Pro)
        tryCloud()
        assertTrue(state.transcriptionMode == SourceLocation.Cloud && state.isRealtimeEnabled)
        account.value = null
        assertLocal()
    }

    @Test fun `quota and concurrent-session errors end the session with their message, a non-fatal one keeps it`() {
        useLoggingDaemon(tmp)
        account.value = user(Plan.Pro)
        act(SetTranscriptionMode(SourceLocation.Cloud))
        fun error(code: String, nonFatal: Boolean = false) =
            recorder.onSessionEvent(SessionEvent.Error(ApiError.Server(ApiError.ServerResponse(429, ServerErrorResponse(code))), nonFatal))
        for ((code, text) in mapOf(
            "QUOTA_EXCEEDED" to "You are out of credits; the recording was stopped.",
            "MAX_CONCURRENT_SESSIONS" to "Another recording is running on this account; this one was stopped.",
        )) {
            act(Start(emptyList()))
            assertTrue(recording)
            error(code)
            assertFalse(state.isRecording || session.state.value.isRecording)
            assertEquals(text, message)
        }
        act(Start(emptyList()))
        error("TRANSCRIBER_BUSY", nonFatal = true)
        assertTrue(recording)
        assertEquals("TRANSCRIBER_BUSY", message)
    }

    @Test fun `the 5- and 2-minute warnings fire once each and the session ends at zero`() {
        useLoggingDaemon(tmp)
        val main = StandardTestDispatcher()
        Dispatchers.setMain(main)
        account.value = user(Plan.Business, streamMinutes = 6)
        runTest(main) {
            act(SetTranscriptionMode(SourceLocation.Cloud), ToggleRealtime(true), Start(emptyList()))
            val seen = mutableListOf<String>()
            // Shown and cleared as the home screen does.
            backgroundScope.launch { recorder.state.collect { s -> (s.message as MessageText.Str?)?.let { seen += it.value; act(ClearSnackbar()) } } }
            advanceTimeBy(5 * 60_000L + 1)
            assertEquals(listOf("Recording ends in 5 min.", "Recording ends in 2 min."), seen)
            assertTrue(recording)
            advanceTimeBy(60_000L)
            assertEquals("Recording time is up; the recording was stopped.", seen.drop(2).single())
            assertFalse(state.isRecording || session.state.value.isRecording)
        }
    }
}

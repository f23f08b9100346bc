/*
 * Runs RecorderViewModel wired to a real RecordingSession, AudioCapturer and BackendClient, with
 * BackendStub serving HTTP on a local port and the logging daemon capturing. The view model gates
 * on the account flow, which tests set directly. The server sees the account of the token signIn
 * obtains, so the two can disagree on purpose. Actions enter through act and session events
 * through onSessionEvent. Results are read from recorder, session and controller state. setUp
 * makes Main unconfined so actions run at once; the warnings test swaps in a
 * StandardTestDispatcher and drives time itself.
 */
package app.analytics

import ai.garvozo.auth.UserAccountDto
import ai.garvozo.feature.history.data.SummaryDto
import ai.garvozo.feature.keywords.data.AddKeywordRequest
import ai.garvozo.feature.keywords.data.CreateListRequest
import ai.garvozo.feature.keywords.data.KeywordListDto
import ai.garvozo.feature.profile.data.ServerErrorResponse
import app.analytics.RecordingAction.*
import capture.AudioCapturer
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.sound.sampled.*
import kotlin.random.Random
import kotlin.test.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.*
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import stub.BackendStub

/** The recorder as AppModules builds it, over the daemon and backend stand-ins. */
@Timeout(60)
class RecorderViewModelTest {
    /**
     * A fresh directory per test, holding the daemon's files and any input WAV.
     */
    @TempDir lateinit var tmp: File
    /**
     * What the view model gates on: null is a guest, and assigning user(...) changes the plan
     * mid-test.
     */
    private val account = MutableStateFlow<UserAccountDto?>(null)
    /**
     * Written before a cloud session starts; the cloud test's expected lines come from this text.
     */
    private val transcript = File.createTempFile("transcript", ".txt")
    /**
     * Each message the stub mails is queued here; signIn takes the code from the next one.
     */
    private val mails = LinkedBlockingQueue<String>()
    private val stub = BackendStub(transcript) { mails.add(it) }
    /**
     * start returns the port the client URL is built from.
     */
    private val api = BackendClient("http://127.0.0.1:${stub.start()}")
    /**
     * Session and view model get separate AudioCapturers but share api, and the view model holds
     * this session, so session.state shows what the recorder started.
     */
    private val session = RecordingSession(AudioCapturer(), api)
    private val controller = SessionController()
    /**
     * Lazy, so it is built on first use inside a test, after setUp has replaced Main;
     * sharedSettings is the one store all test classes share.
     */
    private val recorder by lazy { RecorderViewModel(AudioCapturer(), session, sharedSettings, api, controller, account, emptyFlow()) {} }
    private val state get() = recorder.state.value
    /**
     * The snackbar text when it is a plain string; the cast throws for any other MessageText kind.
     */
    private val message get() = (state.message as MessageText.Str?)?.value
    /**
     * True only while the view model and the session both report a recording.
     */
    private val recording get() = state.isRecording && session.state.value.isRecording

    @BeforeTest fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @AfterTest fun tearDown() {
        session.stop()
        stub.stop()
        transcript.delete()
        Dispatchers.resetMain()
    }

    /** Signs [email] in at the stand-in by its mailed code, on a paid [plan] when given. */
    private fun signIn(email: String, plan: String? = null) = runBlocking {
        // The code is the text after the last space of the mailed message.
        api.request(HttpMethod.Post, "/auth/otp/send", mapOf("email" to email))
        // poll returns null after 10 s with no mail, and the !! turns that into a failure.
        val code = mails.poll(10, TimeUnit.SECONDS)!!.substringAfterLast(' ')
        // The token set here authenticates every later api.request in the test.
        api.token = api.request(HttpMethod.Post, "/auth/otp/verify", mapOf("email" to email, "code" to code)).body<AuthSession>().accessToken
        // The plan changes at the stub after verification, on the account the token belongs to.
        plan?.let { stub.setPlan(email, it) }
    }

    /**
     * Polls every 50 ms for up to 10 s; check throws IllegalStateException once the deadline
     * passes with done still false.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (!done()) check(System.nanoTime() < end).also { Thread.sleep(50) }
    }

    /**
     * Hands the actions to onAction one by one, in order.
     */
    private fun act(vararg actions: RecordingAction) = actions.forEach(recorder::onAction)

    @Test fun `a Local recording saves under the data dir what the daemon sent`() {
        // Seeded, so the bytes repeat on every run; 6000 bytes at 2 bytes a frame are the 3000
        // frames passed below.
        val pcm = Random(5).nextBytes(6000)
        val wav = File(tmp, "in.wav")
        // 16 kHz, 16-bit, mono, signed little-endian: 32000 bytes a second, so a 100 ms frame is
        // 3200 bytes.
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), AudioFormat(16000f, 16, 1, true, false), 3000), AudioFileFormat.Type.WAVE, wav)
        val args = useLoggingDaemon(tmp, wav)
        act(Start(emptyList()))
        // What the close guard reads.
        assertEquals(RecordingSession.State(isRecording = true, location = SourceLocation.Local), session.state.value)
        // The text between --output and --device-type; null while args does not exist, empty while
        // no --output is logged.
        fun out() = args.takeIf { it.exists() }?.readText()?.substringAfter("--output ", "")?.substringBefore(" --device-type")
        // Until the daemon has saved three 100 ms frames.
        waitUntil { !out().isNullOrEmpty() && File(out()!!).length() > 44 + 3 * 3200 }
        act(Stop)
        // Waits up to 10 s for the daemon's pid to exit so the file is complete; ifPresent skips
        // the wait if it has already gone.
        ProcessHandle.of(File(tmp, "pid").readText().trim().toLong()).ifPresent { it.onExit().get(10, TimeUnit.SECONDS) }
        assertEquals(File(AppDirectories.dataDir(), "recordings"), File(out()!!).parentFile)
        val saved = AudioSystem.getAudioInputStream(File(out()!!)).use { it.readAllBytes() }
        // Whole frames only: at least three, and a multiple of 3200 bytes.
        assertTrue(saved.size >= 3 * 3200 && saved.size % 3200 == 0)
        // Compares with pcm repeated, so byte i of the file equals pcm[i % 6000]; e.g. byte 6000
        // equals byte 0.
        assertTrue(ByteArray(saved.size) { pcm[it % pcm.size] }.contentEquals(saved), "the file differs from what was sent")
    }

    @Test fun `a guest or a plan without cloud is held to Local, also when the plan changes`() {
        // Asks for every cloud option at once; each must be refused or reverted.
        fun tryCloud() = act(SetTranscriptionMode(SourceLocation.Cloud), ToggleRealtime(true), ToggleKeywordSearch(true), TogglePartialSummaries(true))
        fun assertLocal() = with(state) {
            assertEquals(SourceLocation.Local, transcriptionMode)
            assertFalse(isRealtimeEnabled || isKeywordSearchEnabled || isPartialSummariesEnabled || isCloudEnabled)
        }
        tryCloud()
        assertLocal()
        assertEquals("Sign in to use cloud transcription.", message)
        // Signed in on Free, the message turns from the sign-in one to the plan one.
        account.value = user(Plan.Free)
        tryCloud()
        assertLocal()
        assertEquals("Your plan does not include cloud transcription.", message)
        account.value = user(Plan.Pro)
        tryCloud()
        // Pro keeps both the mode and realtime.
        assertTrue(state.transcriptionMode == SourceLocation.Cloud && state.isRealtimeEnabled)
        // No action follows: the account flow alone puts the state back to Local.
        account.value = null
        assertLocal()
    }

    @Test fun `a live Cloud session shows the transcript with speakers and hits of the account's list keywords, and gets its summary in the set language`() {
        useLoggingDaemon(tmp)
        // A leading number and colon give the speaker; the second line has none and shows as
        // speaker -1.
        transcript.writeText("1: Hello there\nthe budget is due\n2: Send the BUDGET today\n")
        signIn("pro@example.com", "Pro")
        account.value = user(Plan.Pro)
        runBlocking {
            // The keyword reaches the recorder only through the account's list at the backend,
            // never through an action.
            val list = api.request(HttpMethod.Post, "/keyword-lists", CreateListRequest("Work")).body<KeywordListDto>()
            api.request(HttpMethod.Post, "/keyword-lists/${list.id}/keywords", AddKeywordRequest("budget"))
            sharedSettings.setFinalSummaryLanguage("de")
        }
        // Every option is set before Start within one act call.
        act(SetTranscriptionMode(SourceLocation.Cloud), ToggleRealtime(true), ToggleKeywordSearch(true), ToggleSummary(true), Start(emptyList()))
        // A line a second of audio; the hit follows its line.
        waitUntil { state.keywordHits.size == 2 }
        assertEquals(listOf(TranscriptLine(1, "Hello there"), TranscriptLine(-1, "the budget is due"), TranscriptLine(2, "Send the BUDGET today")), state.transcript.take(3))
        // Matching ignores case, so BUDGET counts; a hit keeps its line's speaker, -1 included.
        assertEquals(listOf(KeywordHit(-1, "the budget is due", "budget"), KeywordHit(2, "Send the BUDGET today", "budget")), state.keywordHits)
        assertTrue(recording && session.state.value.isStreaming)
        act(Stop)
        fun summaries() = runBlocking { api.request(HttpMethod.Get, "/summaries").body<List<SummaryDto>>() }
        // Polls the backend until the stopped session's summary arrives; its source must be live
        // and its language the de set earlier.
        waitUntil { summaries().isNotEmpty() }
        assertEquals("live" to "de", summaries().single().let { it.transcriptionSource to it.language })
    }

    @Test fun `quota (from the server) and concurrent-session errors end the session with their message, a non-fatal one keeps it and goes to the controller`() {
        useLoggingDaemon(tmp)
        // The stand-in's Free plan has no cloud: it refuses the session that a stale Pro account allowed.
        signIn("free@example.com")
        // The view model sees Pro and lets Cloud start, but the token's account is Free at the
        // stub.
        account.value = user(Plan.Pro)
        act(SetTranscriptionMode(SourceLocation.Cloud), ToggleRealtime(true), Start(emptyList()))
        waitUntil { !state.isRecording }
        assertFalse(session.state.value.isRecording)
        assertEquals("You are out of credits; the recording was stopped.", message)
        // A 409 server error with code, fatal unless nonFatal is set.
        fun error(code: String, nonFatal: Boolean = false) =
            recorder.onSessionEvent(SessionEvent.Error(ApiError.Server(ApiError.ServerResponse(409, ServerErrorResponse(code))), nonFatal))
        act(ToggleRealtime(false), Start(emptyList()))
        assertTrue(recording)
        // A fatal concurrent-session error stops both the view model and the session.
        error("MAX_CONCURRENT_SESSIONS")
        assertFalse(state.isRecording || session.state.value.isRecording)
        assertEquals("Another recording is running on this account; this one was stopped.", message)
        act(Start(emptyList()))
        // Non-fatal: recording continues, and the controller holds the error, whose text is the
        // code.
        error("TRANSCRIBER_BUSY", nonFatal = true)
        assertTrue(recording)
        assertEquals("TRANSCRIBER_BUSY", extractErrorText(controller.state.value.error!!))
    }

    @Test fun `the 5- and 2-minute warnings fire once each and the session ends at zero`() {
        useLoggingDaemon(tmp)
        // Replaces setUp's unconfined Main, so coroutines run only as runTest advances virtual
        // time; recorder is first built inside runTest, on this dispatcher.
        val main = StandardTestDispatcher()
        Dispatchers.setMain(main)
        signIn("biz@example.com", "Business")
        // Six minutes: the 5-minute warning is due at once, the 2-minute one after 4 minutes, the
        // end after 6.
        account.value = user(Plan.Business, streamMinutes = 6)
        runTest(main) {
            act(SetTranscriptionMode(SourceLocation.Cloud), ToggleRealtime(true), Start(emptyList()))
            val seen = mutableListOf<String>()
            // Shown and cleared as the home screen does.
            backgroundScope.launch { recorder.state.collect { s -> (s.message as MessageText.Str?)?.let { seen += it.value; act(ClearSnackbar()) } } }
            // 5 min and 1 ms: both warnings, once each, and recording continues.
            advanceTimeBy(5 * 60_000L + 1)
            assertEquals(listOf("Recording ends in 5 min.", "Recording ends in 2 min."), seen)
            assertTrue(recording)
            // One more minute passes 6; the end message is the only one after the two warnings.
            advanceTimeBy(60_000L)
            assertEquals("Recording time is up; the recording was stopped.", seen.drop(2).single())
            assertFalse(state.isRecording || session.state.value.isRecording)
        }
    }
}

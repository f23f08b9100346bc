/*
 * Runs AudioCapturer against shell scripts put where it looks for the daemon: a folder named by
 * the resources-dir property, holding an executable `examplod`. Each test points the property at a
 * folder, and the property is cleared afterwards. The tests cover device listing, capture through
 * the bundled script as it replays a WAV, a daemon that dies mid-stream, a stream cut short at
 * EOF, and running captures ended by a newer one or by stopAll. Each check looks at the chunks
 * received, the error a flow ends with, or the arguments the daemon was given.
 */
package capture

import ai.garvozo.audiocapture.CaptureProcessDiedException
import java.io.ByteArrayInputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

// A separate thread, because a hung daemon blocks the test thread in a read.
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class AudioCapturerTest {
    /**
     * A fresh folder per test, holding the scripts, the WAV files and the argument log.
     */
    @TempDir lateinit var tmp: File

    /**
     * Resolved against the working directory, so the script is found only when the tests run from
     * a folder beside `stubs`.
     */
    private val stub = File("../stubs/examplod").absoluteFile.normalize()
    /**
     * 16 kHz, 16-bit, mono, signed, little-endian. A sample is 2 bytes, so a 1600-sample frame is
     * 3200 bytes.
     */
    private val pcm16kMono = AudioFormat(16000f, 16, 1, true, false)

    /**
     * DataDirLocator reads the property on each call, so a folder left set here would be used by
     * the next test.
     */
    @AfterTest fun clearDaemonDir() {
        System.clearProperty("compose.application.resources.dir")
    }

    private fun useDaemonDir(dir: File) {
        System.setProperty("compose.application.resources.dir", dir.absolutePath)
    }

    /** Makes [script] the daemon that AudioCapturer runs. */
    private fun useDaemon(script: String) {
        // The name has no `.exe`, which ExecutableLocator adds only on Windows, so these scripts
        // are picked up only off Windows.
        File(tmp, "examplod").apply { writeText("#!/bin/sh\n$script\n"); setExecutable(true) }
        useDaemonDir(tmp)
    }

    /** A daemon that writes [frames] (printf escapes), a line to stderr, closes stdout, then exits. */
    private fun useFakeDaemon(frames: String, exit: Int) =
        useDaemon("printf '$frames'\necho 'device lost' >&2\nexec 1>&-\nsleep 1\nexit $exit")

    /**
     * Returns the chunks that arrived before any failure, together with the throwable the flow
     * ended with (null when it completed).
     */
    private fun collect(flow: Flow<AudioChunk>) = runBlocking {
        val chunks = mutableListOf<AudioChunk>()
        chunks to runCatching { flow.collect { chunks += it } }.exceptionOrNull()
    }

    @Test fun `lists the daemon's devices, none when it is missing or not executable`() {
        useDaemonDir(stub.parentFile)
        assertEquals(
            listOf(
                DeviceInfo("stub-mic", "Stand-in microphone", DeviceKind.MICROPHONE),
                DeviceInfo("stub-system", "Stand-in system output", DeviceKind.SYSTEM),
            ),
            AudioCapturer().listDevices(),
        )
        // A folder without the executable yields no devices instead of an error.
        useDaemonDir(File(tmp, "missing"))
        assertEquals(emptyList(), AudioCapturer().listDevices())
        // The file exists but is never made executable, and that too must give an empty list.
        File(tmp, "examplod").writeText("#!/bin/sh\n")
        useDaemonDir(tmp)
        assertEquals(emptyList(), AudioCapturer().listDevices())
    }

    @Test fun `captures each source, saves what it emitted, and stops when the collector cancels`() {
        // 3000 samples, so three 1600-sample frames wrap around the file mid-frame.
        val pcm = Random(1).nextBytes(6000)
        val wav = File(tmp, "in.wav")
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), pcm16kMono, 3000), AudioFileFormat.Type.WAVE, wav)
        val args = File(tmp, "args")
        // Each run appends its arguments to `args`, then execs the bundled script with the WAV in
        // its environment, so a real capture runs while its command line is logged.
        useDaemon("echo \"\$@\" >> '$args'\nEXAMPLOD_WAV='$wav' exec '$stub' \"\$@\"")

        for (source in CaptureSource.entries) {
            val out = File(tmp, "$source.wav")
            // take() cancels the collector; toList returning normally means no exception.
            val chunks = runBlocking { AudioCapturer().capture(source, "dev-1", out.path).take(3).toList() }
            assertTrue(chunks.all { it.sampleRate == 16000 && it.channels == 1 })
            val emitted = chunks.fold(ByteArray(0)) { all, c -> all + c.data }
            // The frames read the 6000 PCM bytes cyclically: the second covers bytes 3200..5999
            // and then 0..399, and the third covers 400..3599.
            assertContentEquals(ByteArray(3 * 3200) { pcm[it % pcm.size] }, emitted)
            // The daemon has exited (AudioCapturer waits for it) and finalised the WAV; it may have
            // written a frame or two more than were read before it saw stdin close.
            val saved = AudioSystem.getAudioInputStream(out).use { assertTrue(pcm16kMono.matches(it.format)); it.readAllBytes() }
            // If `saved` is shorter, copyOf pads it with zeros, and the comparison then fails.
            assertContentEquals(emitted, saved.copyOf(emitted.size))
            // Only whole 3200-byte frames may reach the file.
            assertEquals(0, saved.size % 3200)
        }
        // There is one log line per run, microphone first. The file name uses the enum's
        // upper-case name, while the device type is lower case.
        assertEquals(
            listOf("microphone", "system").map { "record --output ${File(tmp, "${it.uppercase()}.wav")} --device-type $it --device dev-1" },
            args.readLines(),
        )
    }

    @Test fun `a daemon that dies mid-stream ends the flow with its exit code and stderr`() {
        // stdout is closed before the sleep, so the flow reads end of stream while the process
        // still lives. Then comes exit code 3, and the stderr line becomes the error's detail.
        useFakeDaemon("\\001\\000\\000\\000\\007\\000", exit = 3)
        val (chunks, error) = collect(AudioCapturer().capture(CaptureSource.MICROPHONE, null, null))
        assertEquals(1, chunks.size)
        assertIs<CaptureProcessDiedException>(error)
        assertEquals(3, error.exitCode)
        assertEquals("device lost", error.detail)
    }

    @Test fun `a short header at EOF ends the stream and a cut-short payload is dropped`() {
        // After one whole 2-sample frame: two bytes of a header, or a 4-sample header with one sample.
        for (tail in listOf("\\001\\000", "\\004\\000\\000\\000\\011\\000")) {
            // Even with exit code 0, a stream that ends inside a frame must end the flow with
            // CaptureProcessDiedException.
            useFakeDaemon("\\002\\000\\000\\000\\001\\000\\002\\000$tail", exit = 0)
            val (chunks, error) = collect(AudioCapturer().capture(CaptureSource.SYSTEM, null, null))
            // Only the whole frame's payload is emitted. The partial header or payload after it
            // yields no chunk.
            assertEquals(listOf(listOf<Byte>(1, 0, 2, 0)), chunks.map { it.data.toList() })
            assertIs<CaptureProcessDiedException>(error)
        }
    }

    @Test fun `a newer capture of the source and stopAll end running captures quietly`() = runBlocking {
        useDaemonDir(stub.parentFile)
        val capturer = AudioCapturer()
        // The result is null when collection ended normally, and the thrown error otherwise.
        // `started` completes at the first chunk.
        fun captureAsync(source: CaptureSource, started: CompletableDeferred<Unit>, onChunk: suspend () -> Unit = {}) = async(Dispatchers.IO) {
            runCatching { capturer.capture(source, null, null).collect { started.complete(Unit); onChunk() } }.exceptionOrNull()
        }
        // The older collector holds its first chunk until the newer capture has emitted, so it
        // sees its daemon gone only once the newer one runs.
        val olderStarted = CompletableDeferred<Unit>()
        val newerEmitted = CompletableDeferred<Unit>()
        val older = captureAsync(CaptureSource.MICROPHONE, olderStarted) { newerEmitted.await() }
        olderStarted.await()
        // take(5) cancels this capture after five chunks, and it must not be cut short by the
        // older one.
        val newer = async(Dispatchers.IO) { capturer.capture(CaptureSource.MICROPHONE, null, null).onEach { newerEmitted.complete(Unit) }.take(5).toList() }
        // A capture replaced by a newer one of the same source ends without an error.
        assertEquals(null, older.await())
        assertEquals(5, newer.await().size)
        val started = CaptureSource.entries.map { CompletableDeferred<Unit>() }
        // One capture per source runs, so stopAll must end both.
        val ends = CaptureSource.entries.mapIndexed { i, source -> captureAsync(source, started[i]) }
        started.awaitAll()
        capturer.stopAll()
        assertEquals(listOf(null, null), ends.awaitAll())
    }
}

package capture

import ai.garvozo.audiocapture.CaptureProcessDiedException
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Audio backend driving the capture daemon subprocess.
 *
 * The daemon emits raw 16 kHz i16 LE mono PCM over stdout in frames
 * (`[u32 n_samples LE][n_samples × i16 LE]`).
 *
 * This class serves two roles:
 * - **Capture** ([capture]) — spawns the daemon and emits its PCM frames as
 *   [AudioChunk]s.
 * - **Shared daemon lifecycle** — [listDevices], [stopAll], and the test-tone /
 *   PCM playback helpers.
 *
 * The daemon's directory is put on `LD_LIBRARY_PATH` / `DYLD_LIBRARY_PATH`, or
 * handed to [VulkanStubLocator] on Windows.
 */
class AudioCapturer : AudioBackend {

    companion object {
        // Per-OS application data directory; on Linux `$XDG_DATA_HOME` is used
        // only if it is set and absolute.
        private val osName = System.getProperty("os.name").lowercase()
        private val userHome = System.getProperty("user.home")
        private val dataDir: File = when {
            osName.contains("win") ->
                System.getenv("LOCALAPPDATA")?.let { File(it, "Examplo") }
                    ?: File(userHome, "AppData/Local/Examplo")
            osName.contains("mac") ->
                File(userHome, "Library/Application Support/Examplo")
            else -> {
                val xdg = System.getenv("XDG_DATA_HOME")
                // A relative or blank XDG_DATA_HOME is ignored in favour of ~/.local/share.
                if (!xdg.isNullOrBlank() && File(xdg).isAbsolute) File(xdg, "Examplo")
                else File(userHome, ".local/share/Examplo")
            }
        }
        private val binDir = File(dataDir, "bin")
    }

    // Track the subprocess per source so we can tear it down when capture stops.
    private val processes = ConcurrentHashMap<CaptureSource, Process>()

    // Delegate binary discovery to [ExecutableLocator] and [DataDirLocator],
    // falling back to the bin/ folder of the data directory.
    private fun resolveBinaryPath(): String =
        File(DataDirLocator.locate() ?: binDir, ExecutableLocator.binaryName()).absolutePath

    override fun listDevices(): List<DeviceInfo> {
        val devices = mutableListOf<DeviceInfo>()

        try {
            // A missing or non-executable binary yields an empty list rather than an error.
            val binFile = File(resolveBinaryPath())
            if (!binFile.exists() || !binFile.canExecute()) {
                return emptyList()
            }

            val isWindows = osName.contains("win")
            val cmd = listOf(resolveBinaryPath(), "list-devices")
            println("RustAudioCapturer: Executing command: ${cmd.joinToString(" ")}")

            val pb = ProcessBuilder(cmd)
            val binDirStr = binFile.parentFile.absolutePath

            pb.environment().apply {
                when {
                    osName.contains("mac") -> this["DYLD_LIBRARY_PATH"] = binDirStr
                    !isWindows -> {
                        val currentLd = this["LD_LIBRARY_PATH"] ?: ""
                        // The binary's directory is appended after any existing LD_LIBRARY_PATH
                        // entries, with no leading colon when the variable is empty.
                        this["LD_LIBRARY_PATH"] = if (currentLd.isEmpty())
                            binDirStr else "$currentLd:$binDirStr"
                    }
                    else -> VulkanStubLocator.injectIntoPath(this, binFile.parentFile)
                }
            }

            val process = pb.start()
            // stdout is read fully before stderr; both are read to end of stream, which waits
            // until the process closes them.
            val stdout = process.inputStream.bufferedReader().use { it.readText() }.trim()
            val stderr = process.errorStream.bufferedReader().use { it.readText() }.trim()
            if (stderr.isNotEmpty() && !isWindows) {
                println("RustAudioCapturer: stderr: $stderr")
            }
            if (stdout.isEmpty()) {
                println("RustAudioCapturer: No output from list-devices")
                return emptyList()
            }

            val jsonArray = Json.parseToJsonElement(stdout).jsonArray
            for (deviceElement in jsonArray) {
                val dObj: JsonObject = deviceElement.jsonObject
                // Missing fields become empty strings, and any type other than "system" counts as
                // a microphone.
                val id = dObj["id"]?.jsonPrimitive?.content ?: ""
                val name = dObj["name"]?.jsonPrimitive?.content ?: ""
                val typeStr = dObj["type"]?.jsonPrimitive?.content ?: "microphone"

                val kind = if (typeStr == "system") DeviceKind.SYSTEM else DeviceKind.MICROPHONE

                devices.add(DeviceInfo(id, name, kind))
            }
        } catch (e: Exception) {
            println("RustAudioCapturer: listDevices failed: ${e.message}")
            return emptyList()
        }

        return devices
    }

    override fun capture(
        s: CaptureSource,
        u: String?,
        t: String?,
    ): Flow<AudioChunk> = flow {
        // Only one subprocess per source: any earlier one for the same source is stopped before a
        // new one is launched.
        stopProcess(s)
        val command = mutableListOf<String>()
        command.add(resolveBinaryPath())
        command.add("record")

        t?.let {
            command.add("--output")
            command.add(it)
        } // Optional file save

        if (s == CaptureSource.SYSTEM) {
            command.add("--device-type")
            command.add("system")
        } else {
            command.add("--device-type")
            command.add("microphone")
        }

        u?.let {
            command.add("--device")
            command.add(it)
        }

        val pb = ProcessBuilder(command)

        // Set library path so the subprocess finds the libraries next to its binary
        val binFile = File(resolveBinaryPath())
        val binDir = binFile.parentFile
        pb.environment().apply {
            val binDirStr = binDir.absolutePath
            when {
                osName.contains("mac") -> this["DYLD_LIBRARY_PATH"] = binDirStr
                osName.contains("win") -> VulkanStubLocator.injectIntoPath(this, binDir)
                else -> {
                    val currentLd = this["LD_LIBRARY_PATH"] ?: ""
                    this["LD_LIBRARY_PATH"] = if (currentLd.isEmpty()) binDirStr else "$currentLd:$binDirStr"
                }
            }
        }

        // Start the subprocess. A launch failure is reported with the resolved
        // path + which source.
        val process = try {
            pb.start()
        } catch (e: Exception) {
            throw CaptureProcessDiedException(
                "Failed to launch capture process '${resolveBinaryPath()}' for ${s.name}: ${e.message}",
                cause = e,
            )
        }
        // Registered so stopProcess and stopAll can reach it from outside this flow.
        processes[s] = process

        // Drain stderr so a mid-session crash can report its detail.
        val stderrReader = StderrReader(process.errorStream, "examplod/${s.name.lowercase()}")

        val inputStream = process.inputStream

        try {
            while (kotlinx.coroutines.currentCoroutineContext().isActive && process.isAlive) {
                // Read 4-byte frame header
                val headerBytes = ByteArray(4)
                var headerBytesRead = 0
                // Reads loop because one read may return fewer bytes than asked; -1 marks end of
                // stream.
                while (headerBytesRead < 4 && process.isAlive) {
                    val bytesRead = inputStream.read(headerBytes, headerBytesRead, 4 - headerBytesRead)
                    if (bytesRead == -1) break
                    headerBytesRead += bytesRead
                }

                // Subprocess EOF / crash: throw to consumer (expected kill goes through stopProcess).
                if (headerBytesRead < 4) {
                    break
                }

                // Little-endian u32 assembled into a signed Int: a header with the top bit set
                // comes out negative, so the `numSamples > 0` check skips the frame instead of
                // allocating. Example: bytes 40 1F 00 00 give 0x1F40 = 8000 samples, half a second
                // at 16 kHz.
                val numSamples = (headerBytes[0].toInt() and 0xFF) or
                        ((headerBytes[1].toInt() and 0xFF) shl 8) or
                        ((headerBytes[2].toInt() and 0xFF) shl 16) or
                        ((headerBytes[3].toInt() and 0xFF) shl 24)

                if (numSamples > 0) {
                    // Each sample is two bytes of i16 LE, so 8000 samples need a 16000-byte
                    // payload.
                    val payloadSize = numSamples * 2
                    val payloadBytes = ByteArray(payloadSize)
                    var payloadBytesRead = 0
                    while (payloadBytesRead < payloadSize && process.isAlive) {
                        val bytesRead = inputStream.read(payloadBytes, payloadBytesRead, payloadSize - payloadBytesRead)
                        if (bytesRead == -1) break
                        payloadBytesRead += bytesRead
                    }
                    // A payload cut short by EOF or process death is dropped rather than emitted
                    // as a partial chunk; the outer loop then sees the dead process or a short
                    // header and exits.
                    if (payloadBytesRead == payloadSize) {
                        emit(AudioChunk(payloadBytes, 16000, 1))
                    }
                }
            }

            // Loop exited: unless the collector is cancelled or the subprocess was stopped, it
            // ended on its own, so report it to the consumer.
            awaitExit(process, s, stderrReader, cause = null)
        } catch (ce: CancellationException) {
            throw ce
        } catch (pe: CaptureProcessDiedException) {
            throw pe
        } catch (e: Exception) {
            e.printStackTrace()
            // Any other read failure is reported as a process death, with the original exception
            // as its cause.
            awaitExit(process, s, stderrReader, cause = e)
        } finally {
            // Runs on every exit path, so the subprocess is torn down and removed from processes
            // even when the flow is cancelled or throws; a newer capture's one is left alone.
            stopProcess(s, process)
        }
    }

    /**
     * Wait briefly for the exited subprocess's real [Process.exitValue], then throw
     * [CaptureProcessDiedException] carrying the exit code and stderr tail. No-op when
     * the collecting coroutine is no longer active or [stopProcess] has taken the process.
     */
    private suspend fun awaitExit(
        process: Process,
        source: CaptureSource,
        stderr: StderrReader,
        cause: Exception?,
    ): Unit {
        // When the collector is gone or the process is no longer registered, the exit was
        // requested, so nothing is thrown.
        if (!kotlinx.coroutines.currentCoroutineContext().isActive || processes[source] !== process) return
        val exit = runCatching {
            // Bounded wait of 2 seconds; if the process is still running or the wait is
            // interrupted, the exit code is left null and the message omits it.
            if (process.waitFor(2, java.util.concurrent.TimeUnit.SECONDS)) process.exitValue() else null
        }.getOrNull()
        throw CaptureProcessDiedException(
            message = "Audio capture subprocess for ${source.name} ended unexpectedly" +
                (if (exit != null) " (exit=$exit)" else ""),
            exitCode = exit,
            detail = stderr.detail(),
            cause = cause,
        )
    }

    private fun stopProcess(s: CaptureSource, only: Process? = null) {
        // remove makes stopping idempotent: a second call for the same source returns at once.
        // With [only], it is stopped only while it is still the one registered for [s].
        val process = (if (only == null) processes.remove(s) else only.takeIf { processes.remove(s, it) }) ?: return
        if (process.isAlive) {
            // Tier 1: close stdin so the daemon can exit gracefully
            runCatching {
                process.outputStream.flush()
                process.outputStream.close()
            }
            try {
                // Escalates only when the previous step times out: 3 s after closing stdin, then 1
                // s after destroy, then 2 s after destroyForcibly.
                if (!process.waitFor(3, TimeUnit.SECONDS)) {
                    // Tier 2: SIGTERM
                    process.destroy()
                    if (!process.waitFor(1, TimeUnit.SECONDS)) {
                        // Tier 3: SIGKILL
                        process.destroyForcibly()
                        process.waitFor(2, TimeUnit.SECONDS)
                    }
                }
            } catch (ie: InterruptedException) {
                // On interrupt the graceful steps are skipped and the process is killed at once.
                process.destroyForcibly()
                try {
                    process.waitFor(2, TimeUnit.SECONDS)
                } catch (ignored: InterruptedException) {
                }
            }
        } else {
            // Check exit code if already dead
            try {
                // exitValue throws IllegalThreadStateException if the process has not actually
                // ended; that case is ignored.
                val exitVal = process.exitValue()
                if (exitVal != 0) {
                    println("RustAudioCapturer: ${s.name} subprocess exited unexpectedly (exit=$exitVal)")
                }
            } catch (ignored: IllegalThreadStateException) {
            }
        }
    }

    override fun stopAll() {
        // A snapshot of the keys, since stopProcess removes entries while iterating.
        for (s in processes.keys.toList()) {
            stopProcess(s)
        }
    }

    override fun playTestTone(device: String?) {
        try {
            val sampleRate = 44100f
            val frequency = 440.0
            val durationMs = 500
            val gapMs = 300
            val beepCount = 3

            // 3 × 500 ms of tone plus 2 × 300 ms of gap gives 2100 ms; at 44100 Hz with one byte
            // per sample that is a buffer of 92610 bytes.
            val totalMs = beepCount * durationMs + (beepCount - 1) * gapMs
            val buf = ByteArray(((sampleRate * totalMs) / 1000).toInt())
            var idx = 0

            for (b in 0 until beepCount) {
                val numSamples = ((sampleRate * durationMs) / 1000).toInt()
                for (i in 0 until numSamples) {
                    // Phase uses the running idx, not i, so it keeps advancing across gaps and
                    // beeps.
                    val angle = 2.0 * Math.PI * idx / (sampleRate / frequency)
                    // 20 ms linear fade in and out (882 samples) on each beep.
                    val fadeSamples = ((sampleRate * 20) / 1000).toInt()
                    val envelope = when {
                        i < fadeSamples -> i.toDouble() / fadeSamples
                        i > numSamples - fadeSamples -> (numSamples - i).toDouble() / fadeSamples
                        else -> 1.0
                    }
                    // Amplitude 100 stays within the signed 8-bit range of the format.
                    val sampleValue = (Math.sin(angle) * 100 * envelope).toInt()
                    buf[idx++] = sampleValue.toByte()
                }

                if (b < beepCount - 1) {
                    val silenceSamples = ((sampleRate * gapMs) / 1000).toInt()
                    for (i in 0 until silenceSamples) {
                        buf[idx++] = 0
                    }
                }
            }

            // 8-bit signed mono; with single-byte samples the big-endian flag makes no difference.
            val format = AudioFormat(sampleRate, 8, 1, true, true)
            val info = DataLine.Info(SourceDataLine::class.java, format)
            if (AudioSystem.isLineSupported(info)) {
                val line = AudioSystem.getLine(info) as SourceDataLine
                line.open(format)
                line.start()
                line.write(buf, 0, idx)
                line.drain()
                line.close()
            } else {
                println("RustAudioCapturer: Audio output line not supported")
            }
        } catch (e: Exception) {
            println("RustAudioCapturer: Failed to play test sound: ${e.message}")
            e.printStackTrace()
        }
    }

    override fun playPcm(data: ByteArray, sampleRate: Int, channels: Int, device: String?) {
        try {
            // 16-bit signed little-endian, matching the daemon's PCM byte order.
            val format = AudioFormat(sampleRate.toFloat(), 16, channels, true, false)
            val info = DataLine.Info(SourceDataLine::class.java, format)
            if (AudioSystem.isLineSupported(info)) {
                val line = if (device != null) {
                    // The first mixer whose name contains device, case-insensitively, is used;
                    // with no match or no support for the format, playback falls back to the
                    // default line.
                    val mixerInfo = AudioSystem.getMixerInfo().find { it.name.contains(device, ignoreCase = true) }
                    val mixer = if (mixerInfo != null) {
                        AudioSystem.getMixer(mixerInfo)
                    } else {
                        null
                    }
                    if (mixer != null && mixer.isLineSupported(info)) {
                        mixer.getLine(info) as SourceDataLine
                    } else {
                        AudioSystem.getLine(info) as SourceDataLine
                    }
                } else {
                    AudioSystem.getLine(info) as SourceDataLine
                }
                line.open(format)
                line.start()
                line.write(data, 0, data.size)
                line.drain()
                line.close()
            } else {
                println("RustAudioCapturer: Audio output format not supported for playback")
            }
        } catch (e: Exception) {
            println("RustAudioCapturer: Failed to play PCM data: ${e.message}")
            e.printStackTrace()
        }
    }
}

package capture

import kotlinx.coroutines.flow.Flow

/**
 * What the app needs from the audio side: the capture devices, their PCM as a flow, and playback of a
 * test tone or of recorded PCM. [AudioCapturer] implements it over the capture daemon.
 */
interface AudioBackend {
    /** The devices the daemon can record from; empty when the daemon is missing or fails. */
    fun listDevices(): List<DeviceInfo>

    /**
     * Records from source [s] while the flow is collected; cancelling the collector stops the recording.
     *
     * @param u the id of the device to record from ([DeviceInfo.id]), or null for the default one.
     * @param t a WAV file that also receives the recorded audio, or null for none.
     */
    fun capture(s: CaptureSource, u: String?, t: String?): Flow<AudioChunk>

    /** Stops every running capture. */
    fun stopAll()

    /** Plays a short beep, so the user can check that [device] (null: the default output) is heard. */
    fun playTestTone(device: String?)

    /** Plays 16-bit little-endian PCM on [device] (null: the default output). */
    fun playPcm(data: ByteArray, sampleRate: Int, channels: Int, device: String?)
}

/** What a capture records: the user's microphone or the system's audio output. */
enum class CaptureSource { MICROPHONE, SYSTEM }

/** Whether a device is a microphone or a system output that can be recorded. */
enum class DeviceKind { MICROPHONE, SYSTEM }

/** A device the daemon offers; [id] is opaque and only handed back to [AudioBackend.capture]. */
data class DeviceInfo(val id: String, val name: String, val kind: DeviceKind)

/** One piece of captured audio: 16-bit little-endian PCM in [data]. */
class AudioChunk(val data: ByteArray, val sampleRate: Int, val channels: Int)

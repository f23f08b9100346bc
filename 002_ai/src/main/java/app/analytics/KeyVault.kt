package app.analytics

import ai.garvozo.data.KeyVaultUnavailableException
import ai.garvozo.data.LibSecretKeyring
import java.io.File
import java.security.SecureRandom

/**
 * The app's master key, kept as hex in the desktop keyring through [LibSecretKeyring]. The key
 * encrypts what the app persists of the signed-in session ([encryptedDataFile]).
 */
object KeyVault {
    private const val SERVICE = "ai.garvozo.app"
    private const val ACCOUNT = "master-key"
    private const val PROBE = "write-probe"

    /** The file that holds data encrypted with the master key. */
    val encryptedDataFile: File get() = File(AppDirectories.dataDir(), "session.enc")

    /** True when a secret service answers on the session bus. */
    fun reachable(): Boolean = LibSecretKeyring.isServiceReachable()

    /**
     * Reads the key: [KeyVaultState.Status.Unreadable] when the keyring throws, holds the key
     * locked or refuses a write, [KeyVaultState.Status.Lost] when encrypted data exists and the
     * readable keyring has no key; a first start (no key, no data) creates the key.
     */
    fun status(): KeyVaultState.Status {
        val key = try {
            LibSecretKeyring.lookup(SERVICE, ACCOUNT)
        } catch (e: KeyVaultUnavailableException) {
            return KeyVaultState.Status.Unreadable
        }
        if (key != null) return KeyVaultState.Status.Usable
        return try {
            if (encryptedDataFile.exists()) {
                // A locked keyring answers a lookup with no item and no error, and may take a write
                // once unlocked by a later prompt: only a keyring that holds no item of the key,
                // locked or not, and takes the probe has really lost it.
                if (!LibSecretKeyring.isAbsent(SERVICE, ACCOUNT)) return KeyVaultState.Status.Unreadable
                LibSecretKeyring.store(SERVICE, PROBE, "probe")
                LibSecretKeyring.clear(SERVICE, PROBE)
                return KeyVaultState.Status.Lost
            }
            createKey()
            KeyVaultState.Status.Usable
        } catch (e: KeyVaultUnavailableException) {
            KeyVaultState.Status.Unreadable
        }
    }

    /** The master key's bytes, created on first use. */
    fun masterKey(): ByteArray {
        val hex = LibSecretKeyring.lookup(SERVICE, ACCOUNT) ?: createKey()
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    /** Deletes the encrypted data and the key, so the next start begins signed out. */
    fun wipeForEmergency() {
        encryptedDataFile.delete()
        LibSecretKeyring.clear(SERVICE, ACCOUNT)
    }

    // 256 random bits as lowercase hex.
    private fun createKey(): String {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val hex = bytes.joinToString("") { "%02x".format(it) }
        LibSecretKeyring.store(SERVICE, ACCOUNT, hex)
        return hex
    }
}

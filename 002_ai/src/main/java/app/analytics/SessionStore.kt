package app.analytics

import ai.garvozo.auth.SessionPersistenceException
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json

/**
 * The signed-in session on disk in [file], AES-GCM encrypted with [key] (the vault's master key):
 * a 12-byte nonce, then the ciphertext with its tag.
 */
class SessionStore(
    private val file: File = KeyVault.encryptedDataFile,
    private val key: () -> ByteArray = KeyVault::masterKey,
) {
    /** Writes [session]; [SessionPersistenceException] when the key or the file fails. */
    fun save(session: AuthSession) {
        try {
            // Every save gets a fresh random nonce, because AES-GCM must never reuse a nonce with
            // the same key.
            val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
            // The file holds the nonce, then the ciphertext with its 16-byte tag. [load] splits
            // that layout at byte 12.
            file.writeBytes(nonce + cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(Json.encodeToString(session).toByteArray()))
        } catch (e: Exception) {
            throw SessionPersistenceException()
        }
    }

    /** The saved session; null when none is saved or it cannot be read back (other key, damaged file). */
    fun load(): AuthSession? {
        if (!file.exists()) return null
        return runCatching {
            val bytes = file.readBytes()
            // Bytes 0 to 11 are the nonce. A wrong key or altered bytes fail the tag check, and
            // load returns null.
            val plain = cipher(Cipher.DECRYPT_MODE, bytes.copyOf(12)).doFinal(bytes, 12, bytes.size - 12)
            Json.decodeFromString<AuthSession>(plain.decodeToString())
        }.getOrNull()
    }

    fun delete() {
        file.delete()
    }

    private fun cipher(mode: Int, nonce: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(key(), "AES"), GCMParameterSpec(128, nonce)) }
}

package app.analytics

/** States of the app's master key as [KeyVault.status] finds it at boot. */
object KeyVaultState {
    enum class Status {
        /** The key is in the keyring (or was just created); encrypted data can be read. */
        Usable,

        /** Encrypted data is on disk but the keyring no longer holds its key. */
        Lost,

        /** The keyring answered with an error when the key was read, or is locked and takes no write. */
        Unreadable,
    }
}

package ai.garvozo.data

/** Thrown when the key store backend cannot store or read a key. */
class KeyVaultUnavailableException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

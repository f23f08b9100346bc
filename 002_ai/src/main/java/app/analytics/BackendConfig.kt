package app.analytics

/**
 * Where the backend lives: `GARVOZO_API_URL` when set (a run points it at the local stand-in),
 * else the portal host.
 */
object BackendConfig {
    /**
     * Trailing slashes are trimmed, since every path is appended starting with "/".
     */
    val baseUrl: String
        get() = System.getenv("GARVOZO_API_URL")?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: "https://skyvale.example"
}

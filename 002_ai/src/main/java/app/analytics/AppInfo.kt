package app.analytics

/** Build facts of the running app. */
object AppInfo {
    /** The version from the jar manifest, or the `garvozo.version` property when run from classes. */
    fun version(): String =
        AppInfo::class.java.`package`?.implementationVersion ?: System.getProperty("garvozo.version", "1.0.0")

    /**
     * True when run outside a packaged build: a package sets `compose.application.resources.dir`,
     * and `GARVOZO_ENV=development` forces it.
     */
    val isDevelopment: Boolean
        get() = System.getenv("GARVOZO_ENV") == "development" ||
            System.getProperty("compose.application.resources.dir") == null
}

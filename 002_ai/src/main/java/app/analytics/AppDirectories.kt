package app.analytics

import java.io.File

/**
 * The app's per-OS folders, laid out like the capture library's data directory: on Linux
 * `$XDG_DATA_HOME` / `$XDG_CACHE_HOME` are used when set and absolute.
 */
object AppDirectories {
    private const val APP_FOLDER = "Examplo"

    /** Outcome of [migrateLegacyDirs]: whether a legacy folder was found, and how many moved or failed. */
    data class MigrationResult(val didRun: Boolean, val moved: Int, val failed: Int)

    /**
     * Lowercased so the substring checks below match values such as "Windows 11" and "Mac OS X".
     */
    private val osName get() = System.getProperty("os.name").lowercase()
    private val userHome get() = System.getProperty("user.home")

    private fun xdg(name: String, fallback: String): File {
        val value = System.getenv(name)
        // A relative or blank value is ignored, as the XDG spec asks.
        return if (!value.isNullOrBlank() && File(value).isAbsolute) File(value, APP_FOLDER) else File(userHome, "$fallback/$APP_FOLDER")
    }

    /**
     * Each call creates the folder if missing; a failed mkdirs is not reported, so callers may get
     * a folder that does not exist.
     */
    fun dataDir(): File = when {
        osName.contains("win") ->
            System.getenv("LOCALAPPDATA")?.let { File(it, APP_FOLDER) } ?: File(userHome, "AppData/Local/$APP_FOLDER")
        osName.contains("mac") -> File(userHome, "Library/Application Support/$APP_FOLDER")
        else -> xdg("XDG_DATA_HOME", ".local/share")
    }.apply { mkdirs() }

    fun cacheDir(): File = when {
        // On Windows the cache sits inside the data folder, so both live under one LOCALAPPDATA
        // entry.
        osName.contains("win") -> File(dataDir(), "cache")
        osName.contains("mac") -> File(userHome, "Library/Caches/$APP_FOLDER")
        else -> xdg("XDG_CACHE_HOME", ".cache")
    }.apply { mkdirs() }

    fun analyticsDir(): File = File(dataDir(), "analytics").apply { mkdirs() }

    /**
     * Older builds kept everything under `~/.examplo`: its `data` and `cache` folders move to
     * [dataDir] and [cacheDir] (entries already there are kept, and the legacy one counts as
     * failed), and the emptied legacy folder is removed. [MigrationResult.didRun] is false when
     * there is no legacy folder.
     */
    fun migrateLegacyDirs(): MigrationResult {
        val legacy = File(userHome, ".examplo")
        if (!legacy.isDirectory) return MigrationResult(didRun = false, moved = 0, failed = 0)
        var moved = 0
        var failed = 0
        // Calling dataDir and cacheDir here also creates the targets before anything is renamed
        // into them.
        for ((name, target) in listOf("data" to dataDir(), "cache" to cacheDir())) {
            val source = File(legacy, name)
            if (!source.isDirectory) continue
            // An unreadable folder lists as null and is treated as empty.
            for (entry in source.listFiles().orEmpty()) {
                val dest = File(target, entry.name)
                // An entry already at the target is kept there; the legacy one stays behind, unmoved.
                if (!dest.exists() && entry.renameTo(dest)) moved++ else failed++
            }
            // File.delete removes only an empty folder, so a source that still holds failed
            // entries stays in place.
            source.delete()
        }
        // The legacy folder stays as well while anything remains in it, including folders other
        // than data and cache.
        legacy.delete()
        return MigrationResult(didRun = true, moved = moved, failed = failed)
    }
}

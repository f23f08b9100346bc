package capture

import java.io.File

/**
 * Windows-only locator + PATH-injection helper for the bundled
 * Vulkan-1 loader stub.
 *
 * On non-Windows hosts:
 *   - `findStubDir(...)` returns `null` unless `os.name` contains
 *     "win".
 *   - `injectIntoPath(...)` is a no-op.
 *
 * If `System32\vulkan-1.dll` already exists under the system root, the
 * host has a real Vulkan loader and no stub is injected.
 */
object VulkanStubLocator {
    /**
     * Returns the stub directory (`…\vulkan-stub\`) when:
     *   - `osName` contains "win" (case-insensitive), AND
     *   - `baseDir` is non-null, AND
     *   - `System32\vulkan-1.dll` is absent, AND
     *   - `vulkan-stub\vulkan-1.dll` exists.
     *
     * Returns `null` in every other case. `baseDir` is the directory
     * expected to contain the `vulkan-stub` folder.
     */
    fun findStubDir(
        baseDir: File?,
        osName: String = System.getProperty("os.name").orEmpty(),
        systemRoot: File = File(System.getenv("SystemRoot") ?: "C:\\Windows"),
    ): File? {
        // The check is a substring match, so any os.name containing "win" in any case passes.
        if (!osName.lowercase().contains("win")) return null
        if (baseDir == null) return null

        // Only the file's presence is checked; its contents are never inspected.
        val system32Vulkan = File(File(systemRoot, "System32"), "vulkan-1.dll")
        if (system32Vulkan.isFile) {
            // Real loader present, don't stomp it.
            return null
        }

        val stubFile = File(File(baseDir, "vulkan-stub"), "vulkan-1.dll")
        if (!stubFile.isFile) {
            return null
        }

        // The parent of the stub file is returned, not the file, since PATH entries are
        // directories.
        return stubFile.parentFile
    }

    /**
     * Prepend the stub directory to the child env's `PATH`. No-op on
     * non-Windows hosts and when [findStubDir] returns null.
     *
     * Windows env var names are case-insensitive, so the lookup
     * scans every key and matches `PATH` case-insensitively before
     * falling back to a canonical uppercase `PATH`.
     */
    fun injectIntoPath(
        env: MutableMap<String, String>,
        baseDir: File?,
        osName: String = System.getProperty("os.name").orEmpty(),
        systemRoot: File = File(System.getenv("SystemRoot") ?: "C:\\Windows"),
    ) {
        val stubDir = findStubDir(baseDir, osName, systemRoot) ?: return

        // Windows env names are case-insensitive, so reuse whatever casing the map already has
        // (e.g. "Path"); writing a second "PATH" key would leave two entries for one variable.
        val pathKey = env.keys.firstOrNull { it.equals("PATH", ignoreCase = true) } ?: "PATH"
        val existing = env[pathKey]
        // An empty or missing PATH gets the stub dir alone, so no leading or trailing ';' is
        // added.
        env[pathKey] = if (existing.isNullOrEmpty()) {
            stubDir.absolutePath
        } else {
            "${stubDir.absolutePath};$existing"
        }

        println(
            "VulkanStubLocator: no system Vulkan loader — injecting stub dir " +
                "onto child PATH (${stubDir.absolutePath})",
        )
    }
}

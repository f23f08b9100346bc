package capture

/** Names the capture daemon's executable. */
object ExecutableLocator {
    /** The daemon's file name on this OS: `examplod`, with `.exe` on Windows. */
    fun binaryName(): String =
        if (System.getProperty("os.name").orEmpty().lowercase().contains("win")) "examplod.exe" else "examplod"
}

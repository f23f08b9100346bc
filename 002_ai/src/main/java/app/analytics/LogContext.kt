package app.analytics

/** Diagnostic context attached to boot reports. */
object LogContext {
    /** App version, OS and architecture. */
    fun base(): Map<String, String> = mapOf(
        "app_version" to AppInfo.version(),
        "os_name" to System.getProperty("os.name").orEmpty(),
        "os_arch" to System.getProperty("os.arch").orEmpty(),
    )
}

package app.analytics

/** What the capture daemon's start-up check found missing. */
enum class PreflightIssue { VULKAN_MISSING, CRT_MISSING, GENERIC }

/**
 * A failed preflight check of the capture daemon, shown once as a warning dialog.
 *
 * @property component the missing runtime component named in the dialog (CRT_MISSING).
 * @property detail extra text for the generic warning, or null.
 * @property dependency the missing library the daemon named, or blank.
 * @property exitStatus the daemon's exit status; -1 when it could not be started.
 */
data class PreflightWarning(
    val kind: PreflightIssue,
    val component: String,
    val detail: String?,
    val dependency: String,
    val exitStatus: Int,
)

// A Windows C runtime library the daemon links against, e.g. VCRUNTIME140.dll or MSVCP140_1.dll.
private val crtLibrary = Regex("""(?i)\b((?:vcruntime|msvcp|ucrtbase|api-ms-win-crt)[\w.-]*\.dll)""")

/**
 * Maps the daemon's preflight [status] and [stderr] to a warning: null for status 0, Vulkan when
 * its loader is named, the C runtime when one of its libraries is named, else the generic warning
 * carrying the last stderr line (or the status) as detail.
 */
internal fun preflightWarning(status: Int, stderr: String): PreflightWarning? {
    if (status == 0) return null
    val crt = crtLibrary.find(stderr)?.groupValues?.get(1)
    return when {
        stderr.contains("vulkan", ignoreCase = true) ->
            PreflightWarning(PreflightIssue.VULKAN_MISSING, "Vulkan", null, "vulkan-1.dll", status)
        crt != null ->
            PreflightWarning(PreflightIssue.CRT_MISSING, "the Microsoft Visual C++ Redistributable ($crt)", null, crt, status)
        else -> PreflightWarning(
            PreflightIssue.GENERIC, "", stderr.lines().lastOrNull { it.isNotBlank() }?.trim() ?: "exit $status", "", status,
        )
    }
}

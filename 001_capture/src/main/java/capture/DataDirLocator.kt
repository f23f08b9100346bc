package capture

import java.io.File

/** Finds the folder that holds the bundled capture daemon. */
object DataDirLocator {
    /**
     * The packaged resources folder that Compose Desktop names in `compose.application.resources.dir`,
     * or null when the property is unset or blank (a run outside a package). Read on each call, so a
     * property set after start-up (as tests do) counts.
     */
    fun locate(): File? =
        System.getProperty("compose.application.resources.dir")?.takeIf { it.isNotBlank() }?.let(::File)
}

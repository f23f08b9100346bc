package app.analytics

import java.io.File

/** How this copy of the app was installed. */
object Packaging {
    /** True inside a Flatpak sandbox, which sets FLATPAK_ID and mounts /.flatpak-info. */
    val isFlatpak: Boolean
        get() = System.getenv("FLATPAK_ID") != null || File("/.flatpak-info").exists()
}

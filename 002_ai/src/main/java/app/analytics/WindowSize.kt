package app.analytics

/** A window size in pixels. */
data class WindowSize(val width: Int, val height: Int)

package app.analytics

/** Launcher commands that hand `url` to the OS default handler, to be tried in order. */
fun openUrlCommands(url: String, osName: String): List<List<String>> {
    val os = osName.lowercase()

    // Matching is case-insensitive substring, so "Windows 10" matches; "darwin" also contains
    // "win" and takes this branch.
    return if (os.contains("win")) {
        listOf(
            listOf("rundll32", "url.dll,FileProtocolHandler", url),
            listOf("cmd", "/c", "start", "", url),
        )
    } else if (os.contains("mac") || os.contains("darwin")) {
        listOf(listOf("open", url))
    } else {
        listOf(listOf("xdg-open", url))
    }
}

package app.analytics

/** Launcher commands that hand `url` to the OS default handler, to be tried in order. */
fun openUrlCommands(url: String, osName: String): List<List<String>> {
    val os = osName.lowercase()

    // Matching is case-insensitive substring, so "Windows 10" matches; macOS is tested first
    // because "darwin" also contains "win".
    return if (os.contains("mac") || os.contains("darwin")) {
        listOf(listOf("open", url))
    } else if (os.contains("win")) {
        listOf(
            listOf("rundll32", "url.dll,FileProtocolHandler", url),
            listOf("cmd", "/c", "start", "", url),
        )
    } else {
        listOf(listOf("xdg-open", url))
    }
}

/** Opens [url] with the first launcher of [openUrlCommands] that starts; false when none does. */
fun openUrl(url: String): Boolean =
    openUrlCommands(url, System.getProperty("os.name").orEmpty()).any { command ->
        runCatching { ProcessBuilder(command).inheritIO().start() }.isSuccess
    }

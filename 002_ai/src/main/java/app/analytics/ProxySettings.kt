package app.analytics

/** The JVM's proxy properties, read for sign-in diagnostics. */
data class ProxySettings(
    val http: String?,
    val https: String?,
    val socks: String?,
    val useSystemProxies: Boolean,
) {
    companion object {
        fun current(): ProxySettings = ProxySettings(
            http = hostPort("http.proxyHost", "http.proxyPort"),
            https = hostPort("https.proxyHost", "https.proxyPort"),
            socks = hostPort("socksProxyHost", "socksProxyPort"),
            useSystemProxies = System.getProperty("java.net.useSystemProxies") == "true",
        )

        private fun hostPort(host: String, port: String): String? =
            System.getProperty(host)?.takeIf { it.isNotBlank() }?.let { h -> System.getProperty(port)?.let { "$h:$it" } ?: h }
    }
}

/** One line such as `http=proxy:8080 system=false`, or `none`. */
fun describeProxy(settings: ProxySettings): String {
    val parts = listOfNotNull(
        settings.http?.let { "http=$it" },
        settings.https?.let { "https=$it" },
        settings.socks?.let { "socks=$it" },
    )
    return if (parts.isEmpty() && !settings.useSystemProxies) "none" else (parts + "system=${settings.useSystemProxies}").joinToString(" ")
}

/** The proxy auto-config URL the environment names (`auto_proxy`), or `none`. */
fun pacUrl(): String = System.getenv("auto_proxy")?.takeIf { it.isNotBlank() } ?: "none"

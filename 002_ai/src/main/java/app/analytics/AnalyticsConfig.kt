package app.analytics

/**
 * Product-analytics settings from the environment: `POSTHOG_API_KEY` (blank keeps analytics off)
 * and `POSTHOG_HOST`.
 */
object AnalyticsConfig {
    val apiKey: String get() = System.getenv("POSTHOG_API_KEY").orEmpty().trim()
    /**
     * An unset or blank POSTHOG_HOST falls back to the US cloud host.
     */
    val host: String get() = System.getenv("POSTHOG_HOST")?.trim()?.takeIf { it.isNotEmpty() } ?: "https://us.i.posthog.com"
    val isDevelopment: Boolean get() = AppInfo.isDevelopment
}

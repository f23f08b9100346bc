/*
 * Sends analytics events to PostHog through one process-wide object. init must succeed before
 * track, trackAlways, identify, flush or close do anything; until then those calls return
 * silently. A concurrent map of super-properties is merged under each event's own properties, and
 * reset keeps only the persistentKeys entries. Each track or identify call reads the telemetry
 * setting again from the settings flow, blocking the caller until it does.
 */
package app.analytics

import com.posthog.PersonProfiles
import com.posthog.PostHog
import com.posthog.PostHogConfig
import com.posthog.PostHogInterface
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

object Analytics {

    /**
     * Written by init and read from any thread, so it is volatile.
     */
    @Volatile private var posthog: PostHogInterface? = null
    @Volatile private var initialized: Boolean = false
    /**
     * Always assigned in init before initialized can become true, so isEnabled never reads it
     * unset.
     */
    private lateinit var profileSource: SettingsRepository

    private val superProperties: ConcurrentHashMap<String, Any> = ConcurrentHashMap()

    const val keyLimit: Int = 8

    /**
     * Super-properties that survive [reset]. Everything else is cleared.
     */
    private val persistentKeys: Set<String> = setOf(
        "environment",
        "app_version",
        "os_name",
        "os_arch",
        "locale",
        "sentry_enabled",
        "cpu_model",
        "cpu_cores",
        "ram_gb",
        "gpu_vendor",
        "gpu_model",
        "gpu_vram_mb",
    )

    fun init(settings: SettingsRepository) {
        // Only a successful run sets initialized, so a call after a blank key or a thrown error
        // tries again.
        if (initialized) return
        profileSource = settings
        try {
            val storageDir = File(AppDirectories.analyticsDir(), "posthog")
            storageDir.mkdirs()

            // Leaves initialized false, so every later tracking call returns at its first check.
            if (AnalyticsConfig.apiKey.isBlank()) {
                println("[PostHog] no API key configured — analytics disabled.")
                return
            }

            val config =
                PostHogConfig(
                    apiKey = AnalyticsConfig.apiKey,
                    host = AnalyticsConfig.host,
                ).apply {
                    flushAt = 5
                    flushIntervalSeconds = 5
                    personProfiles = PersonProfiles.ALWAYS
                    optOut = false
                    storagePrefix = storageDir.absolutePath
                }

            // optIn is tried only when the instance is the concrete PostHog class, and any error
            // from it is ignored.
            val instance = PostHog.with(config)
            try {
                (instance as? PostHog)?.optIn()
            } catch (_: Throwable) {
                // optIn failures are ignored
            }
            // posthog is set before the volatile flag, so a thread that sees initialized as true
            // also sees the instance.
            posthog = instance
            initialized = true

            // Set only on success, and listed in persistentKeys, so reset keeps it.
            superProperties["environment"] = if (AnalyticsConfig.isDevelopment) "development" else "production"
            println("[PostHog] initialized (host=${AnalyticsConfig.host}, environment=${superProperties["environment"]})")
        } catch (e: Throwable) {
            println("[PostHog] init failed (${e::class.simpleName}: ${e.message}). Analytics disabled.")
            // Any exception during setup leaves analytics off.
            initialized = false
        }
    }

    // ── Tracking ─────────────────────────────────────────────────────────

    fun track(name: String, properties: Map<String, Any?> = emptyMap()) {
        if (!initialized) return
        if (!isEnabled()) return
        val merged = mergeProperties(properties)
        try { posthog?.capture(event = name, properties = merged) } catch (_: Throwable) { }
    }

    /**
     * Like [track], but skips the opt-out check.
     */
    fun trackAlways(name: String, properties: Map<String, Any?>) {
        if (!initialized) return
        val merged = mergeProperties(properties)
        try { posthog?.capture(event = name, properties = merged) } catch (_: Throwable) { }
    }

    fun identify(distinctId: String, traits: Map<String, Any?>) {
        if (!initialized) return
        if (!isEnabled()) return
        // Null traits are dropped, not sent.
        val nonNullTraits: Map<String, Any> = traits.filterValues { value -> value != null }
            .mapValues { (_, value) -> value!! }
        try {
            posthog?.identify(distinctId, nonNullTraits)
        } catch (_: Throwable) { }
    }

    // ── Super properties ─────────────────────────────────────────────────

    fun setSuperProperties(properties: Map<String, Any?>) {
        // A null value removes the key, so {"plan": null} clears an earlier "plan".
        properties.forEach { (key, value) ->
            if (value == null) {
                superProperties.remove(key)
            } else {
                superProperties[key] = value
            }
        }
    }

    fun reset() {
        // With keys environment and plan, only environment is kept. This runs even before init.
        val kept = superProperties.filterKeys { it in persistentKeys }
        superProperties.clear()
        superProperties.putAll(kept)
        // The PostHog reset is skipped before init, but the local super-properties above are still
        // trimmed.
        if (!initialized) return
        try { posthog?.reset() } catch (_: Throwable) { }
    }

    fun flush() {
        if (!initialized) return
        try { (posthog as? PostHog)?.flush() } catch (_: Throwable) { }
    }

    fun close() {
        if (!initialized) return
        try {
            (posthog as? PostHog)?.flush()
            (posthog as? PostHog)?.close()
        } catch (_: Throwable) { }
    }

    // ── internals ───────────────────────────────────────────────────────

    private fun mergeProperties(properties: Map<String, Any?>): Map<String, Any> {
        val merged = HashMap<String, Any>(superProperties.size + properties.size)
        merged.putAll(superProperties)
        // Call properties override super-properties: with super {os_name: "linux"} and call
        // {os_name: "mac", x: null}, the event gets os_name "mac" and no x.
        properties.forEach { (key, value) ->
            if (value != null) merged[key] = value
        }
        return merged
    }

    // Defaults to enabled when the setting cannot be read.
    private fun isEnabled(): Boolean {
        return try {
            // Blocks the calling thread until the flow gives its first value.
            runBlocking { profileSource.telemetryEnabledFlow.first() }
        } catch (e: Throwable) {
            // Any failure to read the setting counts as enabled.
            true
        }
    }
}

package app.analytics

import io.sentry.Breadcrumb
import io.sentry.Hint
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.User
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Crash and error reporting for the desktop app, backed by the Sentry JVM SDK.
 *
 * The DSN is read from the `SENTRY_DSN` environment variable, falling back to a
 * baked-in default. If both are unset/blank, [init] no-ops entirely —
 * every public call checks [isInitialized] first.
 */
object CrashReporter {
    /**
     * Whether `Sentry.init` completed successfully. Written from [init] and
     * read via the public helpers below; `@Volatile` for safe publication.
     */
    @Volatile
    var isInitialized: Boolean = false
        private set

    /**
     * Initializes the Sentry SDK if a DSN is available. Best-effort: every
     * failure path is swallowed to a console line so a broken DSN never takes
     * down startup.
     *
     * @param settings Settings source; each event is sent only while
     *                 [SettingsRepository.telemetryEnabledFlow] emits `true`.
     *                 This is checked per event in `beforeSend` below, so a toggle
     *                 takes effect without an app restart.
     */
    fun init(settings: SettingsRepository) {
        val dsn = System.getenv("SENTRY_DSN")
        // The SENTRY_DSN environment value takes precedence; the literal is used only when that
        // value is null or blank after trimming.
        initWithDsn(settings, dsn, "https://<public-key>@<org-id>.ingest.us.sentry.io/<project-id>")
    }

    /**
     * Core of [init] with the DSN source passed in explicitly.
     *
     * @param envDsn The `SENTRY_DSN` environment value (nullable, trimmed
     *               internally).
     * @param bakedDsn Fallback DSN used when [envDsn] is null or blank.
     */
    fun initWithDsn(settings: SettingsRepository, envDsn: String?, bakedDsn: String) {
        // A second call returns immediately, so a later DSN or settings source is ignored once
        // init has succeeded.
        if (isInitialized) return

        val dsn = resolveDsn(envDsn, bakedDsn)
        // resolveDsn trims both inputs, so a whitespace-only env value with a blank fallback ends
        // up here rather than at the scheme check.
        if (dsn.isEmpty()) {
            println("[Sentry] no DSN (env var unset/blank and no baked default) — crash reporting disabled")
            return
        }

        // Validate the scheme and log only non-sensitive metadata about a
        // malformed DSN, never the raw value.
        if (!dsn.startsWith("https://") && !dsn.startsWith("http://")) {
            val scheme = dsn.take(8).replace(Regex("[^a-zA-Z0-9:/]"), "·")
            println("[Sentry] SENTRY_DSN has invalid scheme (length=${dsn.length}, starts with '$scheme…'). " +
                "Expected 'https://...@...sentry.io/...'. Crash reporting disabled.")
            return
        }

        // A non-blank SENTRY_ENVIRONMENT overrides the development flag; whitespace-only counts as
        // unset.
        val environment = System.getenv("SENTRY_ENVIRONMENT")?.trim()?.takeIf { it.isNotEmpty() }
            ?: resolveEnvironment()
        // Dedicated directory where the SDK spools events before delivery.
        val cacheDir = File(AppDirectories.cacheDir(), "sentry").apply { mkdirs() }
        try {
            io.sentry.Sentry.init { opts -> configureOptions(dsn, environment, cacheDir, settings, opts) }
            // Set only after Sentry.init returns normally; every public helper reads this flag
            // before touching the SDK.
            isInitialized = true
            println("[Sentry] initialized (env=$environment, release=garvozo@${AppInfo.version()})")
        } catch (t: Throwable) {
            // Error reporting must never block the app.
            println("[Sentry] init failed (${t::class.simpleName}: ${t.message}). Crash reporting disabled.")
            // Reset explicitly so a throw from init leaves all helpers as no-ops.
            isInitialized = false
        }
    }

    // -- Public helpers ------------------------------------------------------

    /**
     * Sets the Sentry user to the given id.
     */
    fun setUserId(id: String) {
        if (!isInitialized) return
        try {
            val user = User()
            user.setId(id)
            io.sentry.Sentry.setUser(user)
        } catch (_: Throwable) {
            // Best-effort: a Sentry hiccup must never take down the caller.
        }
    }

    /**
     * Clears the Sentry user and drops the plan tag so later events are
     * no longer attributed to the previous user.
     */
    fun clearUser() {
        if (!isInitialized) return
        try {
            io.sentry.Sentry.setUser(null)
            // Removing the tag together with the user keeps a later anonymous event from carrying
            // the previous user's plan.
            io.sentry.Sentry.removeTag("plan")
        } catch (_: Throwable) {
            // Best-effort.
        }
    }

    /**
     * Sets (or clears, given null/blank) the `plan` tag on subsequent events.
     */
    fun setPlanTag(tag: String?) {
        if (!isInitialized) return
        try {
            // A blank string removes the tag instead of setting an empty value.
            if (tag.isNullOrBlank()) {
                io.sentry.Sentry.removeTag("plan")
            } else {
                io.sentry.Sentry.setTag("plan", tag)
            }
        } catch (_: Throwable) {
            // Best-effort.
        }
    }

    /**
     * Adds a breadcrumb to the Sentry scope. Breadcrumbs show up on the Sentry
     * event as a timeline of what happened before it.
     *
     * No-op when [isInitialized] is false or when the Sentry SDK rejects the
     * call.
     *
     * @param category Grouping category.
     * @param message Human-facing breadcrumb text.
     * @param data Optional structured context for the breadcrumb. Non-null values
     *             are attached as breadcrumb data fields.
     * @param level The breadcrumb's severity. Default `INFO`.
     */
    fun addBreadcrumb(
        category: String,
        message: String,
        data: Map<String, Any?> = emptyMap(),
        level: SentryLevel = SentryLevel.INFO,
    ) {
        if (!isInitialized) return
        try {
            val crumb = Breadcrumb().apply {
                this.category = category
                this.message = message
                this.level = level
            }
            for ((k, v) in data) {
                // Null values are skipped, so a key mapped to null leaves no entry on the
                // breadcrumb.
                if (v != null) crumb.setData(k, v)
            }
            io.sentry.Sentry.addBreadcrumb(crumb)
        } catch (_: Throwable) {
            // Best-effort: a Sentry hiccup must never take down the caller.
        }
    }

    /**
     * Captures an exception under a tag scope.
     *
     * @param throwable The caught throwable.
     * @param tags Optional string tags (e.g. `mapOf("op" to "save_master")`).
     */
    fun captureException(throwable: Throwable, tags: Map<String, String> = emptyMap()) {
        if (!isInitialized) return
        try {
            io.sentry.Sentry.withScope { scope ->
                captureExceptionWithTags(tags, throwable, scope)
            }
        } catch (_: Throwable) {
            // Best-effort.
        }
    }

    /**
     * Captures a message under a tag scope.
     *
     * @param message The Sentry issue title.
     * @param level Severity. Default [SentryLevel.WARNING].
     * @param tags Optional string tags for grouping.
     */
    fun captureMessage(
        message: String,
        level: SentryLevel = SentryLevel.WARNING,
        tags: Map<String, String> = emptyMap(),
    ) {
        if (!isInitialized) return
        try {
            io.sentry.Sentry.withScope { scope ->
                captureMessageWithTags(tags, message, level, scope)
            }
        } catch (_: Throwable) {
            // Best-effort.
        }
    }

    // -- Pure-function helpers ------------------------------------------------

    /**
     * Trims [envDsn] and falls back to [bakedDsn] when it is null or
     * whitespace-only.
     *
     * @param envDsn Raw `SENTRY_DSN` value from the process environment.
     * @param bakedDsn Fallback DSN.
     * @return Trimmed env DSN when present, otherwise trimmed baked DSN.
     *         May be blank if both inputs are blank.
     */
    fun resolveDsn(envDsn: String?, bakedDsn: String): String =
        envDsn?.trim()?.takeIf { it.isNotEmpty() } ?: bakedDsn.trim()

    /**
     * Picks the Sentry `environment` tag string from the build's
     * development flag.
     *
     * @param development Whether the running build is a development build.
     * @return `"development"` for dev builds, `"production"` otherwise.
     */
    fun environmentName(development: Boolean): String =
        if (development) "development" else "production"

    // -- Private wiring ------------------------------------------------------

    /**
     * Resolves the Sentry `environment` tag from the build's development flag so
     * dev and production events can be filtered apart.
     */
    private fun resolveEnvironment(): String = environmentName(AppInfo.isDevelopment)

    /**
     * Returns the event when it should be sent: only while
     * [SettingsRepository.telemetryEnabledFlow] emits `true`. The flag is
     * read per event, so a change takes effect without a Sentry re-init.
     *
     * Sends the event if the flag can't be read.
     */
    private fun shouldSendEvent(
        settings: SettingsRepository,
        event: SentryEvent,
        hint: Hint,
    ): SentryEvent? {
        // runBlocking suspends this SDK callback thread until the flow's first value arrives, so
        // every event waits on the settings read. Any exception from the read, including
        // cancellation, maps to true and the event is still sent.
        val enabled = runCatching {
            runBlocking { settings.telemetryEnabledFlow.first() }
        }.getOrDefault(true)
        // Returning null from beforeSend makes the SDK drop the event; there is no partial or
        // redacted send.
        return if (enabled) event else null
    }

    private fun configureOptions(
        dsnValue: String,
        environment: String,
        cacheDir: File,
        settings: SettingsRepository,
        opts: io.sentry.SentryOptions,
    ) {
        opts.setDsn(dsnValue)
        opts.setRelease("garvozo@${AppInfo.version()}")
        opts.setEnvironment(environment)
        opts.setDist(if (Packaging.isFlatpak) "flatpak" else "native")
        // With default PII disabled, the only user attribution is the id set through setUserId.
        opts.setSendDefaultPii(false)
        // Spool events to the dedicated cache directory before delivery.
        opts.setCacheDirPath(cacheDir.absolutePath)
        // Error reporting only, no performance tracing.
        opts.setTracesSampleRate(0.0)
        // Always attach a stacktrace so events are actionable.
        opts.setAttachStacktrace(true)
        // Don't install the SDK's uncaught exception handler.
        opts.setEnableUncaughtExceptionHandler(false)
        // Automatic session tracking.
        opts.setEnableAutoSessionTracking(true)
        // beforeSend honors the settings flag per event.
        opts.setBeforeSend { event, hint -> shouldSendEvent(settings, event, hint) }
    }

    private fun captureExceptionWithTags(
        tags: Map<String, String>,
        throwable: Throwable,
        scope: io.sentry.IScope,
    ) {
        // Tags go on the temporary scope from withScope, so they attach only to this capture and
        // do not persist to later events. A tag key also set globally, such as "plan", is
        // overridden for this event.
        for ((k, v) in tags) scope.setTag(k, v)
        io.sentry.Sentry.captureException(throwable)
    }

    private fun captureMessageWithTags(
        tags: Map<String, String>,
        message: String,
        level: SentryLevel,
        scope: io.sentry.IScope,
    ) {
        for ((k, v) in tags) scope.setTag(k, v)
        io.sentry.Sentry.captureMessage(message, level)
    }
}

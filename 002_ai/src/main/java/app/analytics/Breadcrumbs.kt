package app.analytics

/**
 * Adds a Sentry breadcrumb at the default level so a subsequent crash
 * carries "what was happening" in its payload.
 *
 * No-op if Sentry is not initialized — every public CrashReporter helper
 * checks its `isInitialized` guard before touching the SDK.
 *
 * @param category Grouping category.
 * @param message Human-facing breadcrumb text.
 * @param data Optional structured context for the breadcrumb. Values
 *             are attached as breadcrumb data fields.
 */
fun addBreadcrumb(category: String, message: String, data: Map<String, Any?> = emptyMap()) {
    // The level is not passed, so it falls to CrashReporter's INFO default; callers needing
    // another level must call CrashReporter directly.
    CrashReporter.addBreadcrumb(category, message, data)
}

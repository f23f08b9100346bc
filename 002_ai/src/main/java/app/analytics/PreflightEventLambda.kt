package app.analytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * Reports that the preflight warning was shown, with its kind, missing dependency and exit
 * status; a failure while reporting is ignored.
 *
 * @property warning the banner descriptor.
 */
private class PreflightEventLambda(private val warning: PreflightWarning) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            // The enum name is lowercased, so an entry like FOO is reported as "foo".
            val kind = warning.kind.name.lowercase()

            val dep = warning.dependency

            // Typed to match the tracking call's signature.
            val props: Map<String, Any?> = mapOf(
                "kind" to kind,
                "dep_missing" to (if (dep.isNotBlank()) dep else null),
                "exit_status" to warning.exitStatus
            )

            Analytics.track("preflight_warning_shown", props)
        }
    }
}

/** Reports this warning once it is shown; see [PreflightEventLambda]. */
internal suspend fun PreflightWarning.report() = coroutineScope { PreflightEventLambda(this@report).invoke(this) }

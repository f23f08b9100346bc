package app.analytics

import kotlinx.coroutines.flow.FlowCollector

/** Where a sign-in or sign-out reaches the crash reporter and analytics. */
object AccountReporter {
    val collector = FlowCollector<RecordingState.Account> { account ->
        when (account) {
            is RecordingState.Active -> {
                CrashReporter.setUserId(account.session.account.userId)
                Analytics.identify(account.session.account.userId, mapOf("email" to account.session.account.email))
            }
            RecordingState.Inactive -> {
                CrashReporter.clearUser()
                Analytics.reset()
            }
            // Not known yet: nothing to report.
            RecordingState.Unknown -> Unit
        }
    }
}

package app.analytics

import kotlinx.coroutines.flow.FlowCollector

/** Where a sign-in or sign-out reaches the crash reporter and analytics. */
object AccountReporter {
    /**
     * A sign-in identifies the user to both services, and a sign-out clears them. Unknown changes
     * nothing.
     */
    val collector = FlowCollector<AccountState> { account ->
        when (account) {
            is AccountState.Active -> {
                CrashReporter.setUserId(account.session.account.userId)
                Analytics.identify(account.session.account.userId, mapOf("email" to account.session.account.email))
            }
            AccountState.Inactive -> {
                CrashReporter.clearUser()
                Analytics.reset()
            }
            // Not known yet: nothing to report.
            AccountState.Unknown -> Unit
        }
    }
}

/*
 * Pins down the pure policy functions behind the recorder. They decide how many minutes a session
 * may still run, which remaining-time warning is due and which limit applies. They also classify
 * server errors, gate the recording state by account, estimate cost and extract error text. Each
 * test calls them directly with fixed values, so a changed rule shows here as a changed expected
 * value. user(...) builds accounts by plan and status; the Business one carries the meter figures
 * checked below.
 */
package app.analytics

import ai.garvozo.feature.profile.data.ServerErrorResponse
import app.analytics.ErrorKind.*
import app.analytics.SourceLocation.Cloud
import app.analytics.SourceLocation.Local
import kotlin.test.*

class RecordingPoliciesTest {
    @Test fun remainingMinutes() {
        // The first argument is fixed at 500; the others vary per case.
        fun r(used: Int, cap: Int?, total: Int?, unlimited: Boolean = false, enforce: Boolean = true) =
            remainingMinutes(500, used, cap, total, unlimited, enforce)
        // A null first argument gives null here.
        assertNull(remainingMinutes(null, 0, 2, 1, isUnlimited = false, enforceLimits = true))
        // With limits not enforced, or unlimited, 500 comes back unchanged.
        assertEquals(500, r(30, 2, null, enforce = false))
        assertEquals(500, r(30, 2, null, unlimited = true))
        // A total cap with no session cap leaves 500.
        assertEquals(500, r(30, null, 1))
        // 30 used + a 2-hour cap = 150, bounded by a total cap of 2 hours, in minutes.
        assertEquals(120, r(30, 2, 2))
        // Negative used: -500 + 60 = -440, floored at 0.
        assertEquals(0, r(-500, 1, null))
    }

    @Test fun buildWarningState() {
        // Defaults: neither warning shown yet, session active.
        fun w(remaining: Int?, shown300: Boolean = false, shown120: Boolean = false, active: Boolean = true) =
            buildWarningState(remaining, shown300, shown120, active)
        val none = RemainingTimeWarning()
        // No time and inactive: no warning.
        assertEquals(none, w(null, active = false))
        // At 300 the first warning is due, until shown300 records it.
        assertEquals(RemainingTimeWarning(warning300 = true), w(300))
        assertEquals(none, w(300, shown300 = true))
        // 90 is under 300 too, yet only the 120 warning is raised.
        assertEquals(RemainingTimeWarning(warning120 = true), w(90))
        // Zero while still active: neither a warning nor ended.
        assertEquals(none, w(0))
        // ended here needs the session inactive as well.
        assertEquals(RemainingTimeWarning(ended = true), w(-1, shown300 = true, shown120 = true, active = false))
    }

    @Test fun resolveLimitType() {
        assertNull(resolveLimitType(null, 10))
        // Equal values mean the plan's session cap; less, or no second value, means credits.
        assertEquals(LimitType.PLAN_SESSION_CAP, resolveLimitType(10, 10))
        assertEquals(LimitType.CREDITS, resolveLimitType(9, 10))
        assertEquals(LimitType.CREDITS, resolveLimitType(99, null))
    }

    @Test fun toErrorKind() {
        // These two codes classify by code alone with the flags shown.
        assertEquals(QUOTA_EXCEEDED, toErrorKind("QUOTA_EXCEEDED", Local, true, true))
        assertEquals(MAX_CONCURRENT_SESSIONS, toErrorKind("MAX_CONCURRENT_SESSIONS", Local, true, false))
        // Any other text on Cloud with the third flag off: the last flag chooses between
        // auto-finalized suppression and fatal.
        assertEquals(SUPPRESS_AUTO_FINALIZED, toErrorKind("WebSocket closed", Cloud, false, true))
        assertEquals(FATAL, toErrorKind("WebSocket closed", Cloud, false, false))
        // Otherwise on Local, or on Cloud with the third flag on, it is non-fatal.
        assertEquals(NON_FATAL, toErrorKind("X", Local, false, false))
        assertEquals(NON_FATAL, toErrorKind("X", Cloud, true, false))
    }

    @Test fun `account gating - applyAccountSettings, withDefaults, withUserAccount, isCloudBlocked`() {
        val all = RecordingState(transcriptionMode = Cloud, isRealtimeEnabled = true, isKeywordSearchEnabled = true,
            isSummaryEnabled = true, isPartialSummariesEnabled = true)
        val local = RecordingState(accountSettingsLoaded = true)
        // withDefaults drops every option back to a loaded Local state marked signed out.
        assertEquals(local.copy(wasSignedOut = true), withDefaults(all))
        // Free keeps only the summary option and marks the user signed in.
        assertEquals(local.copy(isSummaryEnabled = true, isLoggedIn = true), applyAccountSettings(all, user(Plan.Free)))
        // Pro keeps every option and turns cloud on.
        assertEquals(all.copy(isLoggedIn = true, isCloudEnabled = true, accountSettingsLoaded = true), applyAccountSettings(all, user(Plan.Pro)))
        // A Pro account with GUEST status keeps the cloud options but loses summary and is not
        // marked signed in.
        assertEquals(all.copy(isSummaryEnabled = false, isCloudEnabled = true, accountSettingsLoaded = true),
            applyAccountSettings(all, user(Plan.Pro, AccountStatus.GUEST)))
        // Copies the Business account's meter fields into a default state.
        val meter = withUserAccount(RecordingState(), user(Plan.Business))
        assertEquals(listOf(50, 1000, 7, mapOf("STREAM_PER_MINUTE" to 20), null),
            with(meter) { listOf(totalCreditBalance, monthLimit, estimatedStreamMinutes, providerCreditRates, maxSessionHours) })
        assertFalse(isCloudBlocked(Local, isLoggedIn = false))
        assertTrue(isCloudBlocked(Cloud, isLoggedIn = false))
        assertFalse(isCloudBlocked(Cloud, isLoggedIn = true))
    }

    @Test fun `cost - estimateCreditCost, resolveViewMode, canAffordSummary`() {
        val cloud = RecordingState(transcriptionMode = Cloud, isSummaryEnabled = true)
        // The default Local state costs nothing.
        assertEquals(0, estimateCreditCost(RecordingState()))
        assertEquals(8 + 16, estimateCreditCost(cloud))
        // Realtime raises the first part from 8 to 13.
        assertEquals(13 + 16, estimateCreditCost(cloud.copy(isRealtimeEnabled = true)))
        // The account's rates replace the defaults: 20 + 5.
        assertEquals(20 + 5, estimateCreditCost(cloud.copy(isRealtimeEnabled = true,
            providerCreditRates = mapOf("STREAM_PER_MINUTE" to 20, "FULL_SUMMARY_BASE" to 5))))
        assertEquals(ContentKind.TRANSCRIPTION, resolveViewMode(cloud.copy(isSummaryEnabled = false), 1000))
        // The cut lies between 8 and 9: 9 shows the summary, 8 falls back to the transcription.
        assertEquals(ContentKind.SUMMARY, resolveViewMode(cloud, 9))
        assertEquals(ContentKind.TRANSCRIPTION, resolveViewMode(cloud, 8))
        // isLocalOverLimit forces the transcription whatever the balance.
        assertEquals(ContentKind.TRANSCRIPTION, resolveViewMode(cloud.copy(isLocalOverLimit = true), 1000))
        assertTrue(canAffordSummary(10, 9, isLocalOverLimit = false))
    }

    @Test fun extractErrorText() {
        assertEquals("QUOTA_EXCEEDED", extractErrorText(ApiError.Server(ApiError.ServerResponse(429, ServerErrorResponse("QUOTA_EXCEEDED")))))
        // No body, or a network error, gives null.
        assertNull(extractErrorText(ApiError.Server(ApiError.ServerResponse(500, null))))
        assertNull(extractErrorText(ApiError.Network(RuntimeException("offline"))))
    }
}

package app.analytics

import ai.garvozo.auth.UserAccountDto

/**
 * Returns [remainingMinutes] unchanged when limits are not enforced, the
 * account is unlimited or no session cap is known. Otherwise returns
 * [usedMinutes] plus the session cap, bounded by [maxTotalRecordingHours]
 * (in minutes) and never below zero.
 */
internal fun remainingMinutes(
    remainingMinutes: Int?,
    usedMinutes: Int,
    maxSessionHours: Int?,
    maxTotalRecordingHours: Int?,
    isUnlimited: Boolean,
    enforceLimits: Boolean,
): Int? {
    // A null remaining count stays null, whatever the other limits say.
    val remaining = remainingMinutes ?: return null
    // Checked before the unlimited flag, so non-enforced sessions never consult plan caps.
    if (!enforceLimits) return remaining
    if (isUnlimited) {
        return remaining
    }
    val sessionHours = maxSessionHours ?: return remaining
    // Example: 30 used minutes and a 2-hour cap give 30 + 120 = 150; with no total cap the bound
    // is Int.MAX_VALUE, so 150 is kept. The total cap is in hours, so it is turned into minutes.
    val effectiveMaxMinutes = minOf(usedMinutes + sessionHours * 60, maxTotalRecordingHours?.let { it * 60 } ?: Int.MAX_VALUE)
    return effectiveMaxMinutes.coerceAtLeast(0)
}

/**
 * Decides which countdown alert (if any) should be fired when the
 * remaining-time counter is at [remaining]. A warning that was already
 * shown is not raised again.
 */
internal fun buildWarningState(
    remaining: Int?,
    shown300Warning: Boolean,
    shown120Warning: Boolean,
    active: Boolean,
): RemainingTimeWarning {
    if (remaining == null) {
        return RemainingTimeWarning()
    }

    return when {
        // Zero or below wins over both warnings; it reports ended only once the session is no
        // longer active.
        remaining <= 0 -> RemainingTimeWarning(
            ended = !active,
        )
        // Tested before the 300 check, so a drop from above 300 straight to 90 fires only the 120
        // warning.
        remaining <= 120 && !shown120Warning -> RemainingTimeWarning(
            warning120 = true,
        )
        remaining <= 300 && !shown300Warning -> RemainingTimeWarning(
            warning300 = true,
        )
        else -> RemainingTimeWarning()
    }
}

/**
 * Determines what limit was hit. Returns null when [usedMonthly] is absent.
 * When [maxMonthly] is present and used >= max, returns PLAN_SESSION_CAP;
 * otherwise CREDITS.
 */
internal fun resolveLimitType(usedMonthly: Int?, maxMonthly: Int?): LimitType? {
    val used = usedMonthly ?: return null
    return when {
        // Reaching the limit exactly counts as hitting the plan cap.
        maxMonthly != null && used >= maxMonthly -> LimitType.PLAN_SESSION_CAP
        else -> LimitType.CREDITS
    }
}

internal fun invert(value: Boolean): Boolean = !value

/**
 * Classifies a server error [text] + advisory [nonFatal] into an [ErrorKind].
 * Recording-limit codes come first; an expected socket close is suppressed
 * when [suppressSocketClose] is set; local errors are always non-fatal.
 */
internal fun toErrorKind(
    text: String,
    source: SourceLocation,
    nonFatal: Boolean,
    suppressSocketClose: Boolean,
): ErrorKind = when {
    // Limit codes are matched first, so they are never masked by the socket-close or local rules.
    text == "QUOTA_EXCEEDED" -> ErrorKind.QUOTA_EXCEEDED
    text == "MAX_CONCURRENT_SESSIONS" -> ErrorKind.MAX_CONCURRENT_SESSIONS
    suppressSocketClose && text == "WebSocket closed" -> ErrorKind.SUPPRESS_AUTO_FINALIZED
    // Ahead of nonFatal, so a Local source is non-fatal even when nonFatal is false.
    source == SourceLocation.Local -> ErrorKind.NON_FATAL
    nonFatal -> ErrorKind.NON_FATAL
    else -> ErrorKind.FATAL
}

/** Resets [state] to the signed-out configuration: local transcription with all cloud features off. */
internal fun withDefaults(state: RecordingState): RecordingState = state.copy(
    transcriptionMode = SourceLocation.Local,
    isRealtimeEnabled = false,
    isKeywordSearchEnabled = false,
    isSummaryEnabled = false,
    isPartialSummariesEnabled = false,
    isLoggedIn = false,
    isCloudEnabled = false,
    accountSettingsLoaded = true,
    wasSignedOut = true,
)

/** Applies an account-settings payload, gating cloud config by the user's entitlements. */
internal fun applyAccountSettings(
    state: RecordingState,
    settings: UserAccountDto,
): RecordingState {
    // Any status other than GUEST counts as signed in.
    val isLoggedIn = settings.status != AccountStatus.GUEST
    val canUseCloudTranscription = settings.plan.cloudEnabled
    // Summary needs sign-in; realtime, keyword search and partial summaries
    // need the cloud entitlement.
    return state.copy(
        // Demote cloud to Local when the entitlement is missing.
        transcriptionMode = if (canUseCloudTranscription) state.transcriptionMode else SourceLocation.Local,
        isRealtimeEnabled = if (canUseCloudTranscription) state.isRealtimeEnabled else false,
        isKeywordSearchEnabled = if (canUseCloudTranscription) state.isKeywordSearchEnabled else false,
        isSummaryEnabled = if (isLoggedIn) state.isSummaryEnabled else false,
        isPartialSummariesEnabled = if (canUseCloudTranscription) state.isPartialSummariesEnabled else false,
        isLoggedIn = isLoggedIn,
        isCloudEnabled = canUseCloudTranscription,
        accountSettingsLoaded = true,
    )
}

/**
 * Local mode never blocks; any other mode needs a signed-in user.
 */
internal fun isCloudBlocked(mode: SourceLocation, isLoggedIn: Boolean): Boolean {
    return mode != SourceLocation.Local && !isLoggedIn
}

/**
 * Returns the server's error code carried by [error], or null if it has none.
 */
internal fun extractErrorText(error: ApiError): String? =
    (error as? ApiError.Server)?.response?.body?.error

internal fun estimateCreditCost(state: RecordingState): Int {
    // The streaming rate is checked first; batch applies only to non-realtime cloud sessions.
    val cloudTranscriptionMinute = if (state.transcriptionMode == SourceLocation.Cloud && state.isRealtimeEnabled) {
        // Falls back to the built-in rate when the meter lists no such feature.
        state.providerCreditRates["STREAM_PER_MINUTE"] ?: 13
    } else if (state.transcriptionMode == SourceLocation.Cloud) {
        state.providerCreditRates["BATCH_PER_MINUTE"] ?: 8
    } else {
        0
    }
    val summaryCost = if (state.isSummaryEnabled) {
        state.providerCreditRates["FULL_SUMMARY_BASE"] ?: 16
    } else {
        0
    }
    // Example: realtime cloud with summary and no rates gives 13 + 16 = 29 credits.
    return cloudTranscriptionMinute + summaryCost
}

internal fun resolveViewMode(state: RecordingState, balance: Int): ContentKind {
    if (!state.isSummaryEnabled) return ContentKind.TRANSCRIPTION
    // Cost of the session without the summary itself.
    val transcriptionCost = estimateCreditCost(state.copy(isSummaryEnabled = false))
    return if (canAffordSummary(balance, transcriptionCost, state.isLocalOverLimit)) ContentKind.SUMMARY else ContentKind.TRANSCRIPTION
}

private fun applyCreditMeter(state: RecordingState, creditMeter: UserAccountDto): RecordingState {
    return state.copy(
        totalCreditBalance = creditMeter.credits.balance,
        monthLimit = creditMeter.credits.monthlyLimit,
        creditMeterCycle = creditMeter.credits.cycle,
        creditMeterStatus = creditMeter.credits.status,
        providerCreditRates = creditMeter.featureCosts.associate { rate -> rate.feature to rate.credits },
        // A cap of 0 or less is treated as no cap.
        maxSessionHours = creditMeter.plan.maxSessionHours.takeIf { it > 0 },
        estimatedStreamMinutes = creditMeter.estimates.streamMinutes,
        estimatedBatchMinutes = creditMeter.estimates.batchMinutes,
        estimatedFullSummaries = creditMeter.estimates.fullSummaries,
        estimatedPartialSummaries = creditMeter.estimates.partialSummaries,
    )
}

/**
 * Applies the account's credit meter, feature costs and credit estimates
 * onto [state].
 */
internal fun withUserAccount(
    state: RecordingState,
    creditMeter: UserAccountDto,
): RecordingState = applyCreditMeter(state, creditMeter)

@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package garvozo.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Must match the prefix in Res.readBytes and Res.getUri, otherwise the item paths point to a
 * different resource folder.
 */
private const val MD: String = "composeResources/garvozo.composeapp.generated.resources/"

/**
 * Each resource is created on first access only, and the same instance is returned after that.
 * Offset and size are the byte offset and byte length (without the line break) of the
 * resource's line in the .cvr file, so they change whenever that file is regenerated.
 */
private val auth_error_otp_too_shortDelegate: Lazy<StringResource> = lazy {
    // This uses the same empty qualifier set and .cvr file as String0. Offsets continue from
    // String0's last line: 259 + 94 + 1 = 354.
    StringResource(
  "string:auth_error_otp_too_short", "auth_error_otp_too_short",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 354, 64),
    )
)
}

public val Res.string.auth_error_otp_too_short: StringResource by auth_error_otp_too_shortDelegate

private val auth_error_rate_limitDelegate: Lazy<StringResource> = lazy {
    // 419 = 354 + 64 + 1.
    StringResource(
  "string:auth_error_rate_limit", "auth_error_rate_limit",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 419, 93),
    )
)
}

public val Res.string.auth_error_rate_limit: StringResource by auth_error_rate_limitDelegate

private val auth_error_timeoutDelegate: Lazy<StringResource> = lazy {
    // 513 = 419 + 93 + 1.
    StringResource(
  "string:auth_error_timeout", "auth_error_timeout",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 513, 74),
    )
)
}

public val Res.string.auth_error_timeout: StringResource by auth_error_timeoutDelegate

private val blocked_bodyDelegate: Lazy<StringResource> = lazy {
    // 588 = 513 + 74 + 1. This line covers bytes 588 to 703 and its line break is at 704, so
    // String2 starts at 705.
    StringResource(
  "string:blocked_body", "blocked_body",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 588, 116),
    )
)
}

public val Res.string.blocked_body: StringResource by blocked_bodyDelegate

/**
 * Every resource declared in this file is added here; a new resource that is not added cannot be
 * found by name in Res.allStringResources.
 */
@InternalResourceApi
internal fun _collectCommonMainString1Resources(map: MutableMap<String, StringResource>) {
  // Reading each property here creates the resource through its lazy delegate.
  map.put("auth_error_otp_too_short", Res.string.auth_error_otp_too_short)
  // A key that differs from the resource's key argument makes Res.allStringResources list the
  // resource under another name.
  map.put("auth_error_rate_limit", Res.string.auth_error_rate_limit)
  map.put("auth_error_timeout", Res.string.auth_error_timeout)
  map.put("blocked_body", Res.string.blocked_body)
}

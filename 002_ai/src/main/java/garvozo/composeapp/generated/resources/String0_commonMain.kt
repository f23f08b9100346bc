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
private val auth_error_genericDelegate: Lazy<StringResource> = lazy {
    // The id is "string:" followed by the key, and the key must equal the name this file's collect
    // function maps it under. The empty qualifier set makes this the default item for every
    // locale.
    StringResource(
  "string:auth_error_generic", "auth_error_generic",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 0, 78),
    )
)
}

public val Res.string.auth_error_generic: StringResource by auth_error_genericDelegate

private val auth_error_invalid_emailDelegate: Lazy<StringResource> = lazy {
    // Offset 79 follows the previous line: 0 + 78 bytes, plus 1 byte for its line break.
    StringResource(
  "string:auth_error_invalid_email", "auth_error_invalid_email",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 79, 72),
    )
)
}

public val Res.string.auth_error_invalid_email: StringResource by auth_error_invalid_emailDelegate

private val auth_error_networkDelegate: Lazy<StringResource> = lazy {
    // 152 = 79 + 72 + 1.
    StringResource(
  "string:auth_error_network", "auth_error_network",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 152, 106),
    )
)
}

public val Res.string.auth_error_network: StringResource by auth_error_networkDelegate

private val auth_error_otp_invalidDelegate: Lazy<StringResource> = lazy {
    // 259 = 152 + 106 + 1. This line ends at byte 352 and its line break is at 353, so String1
    // starts at 354.
    StringResource(
  "string:auth_error_otp_invalid", "auth_error_otp_invalid",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 259, 94),
    )
)
}

public val Res.string.auth_error_otp_invalid: StringResource by auth_error_otp_invalidDelegate

/**
 * Every resource declared in this file is added here; a new resource that is not added cannot be
 * found by name in Res.allStringResources.
 */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  // Reading each property here creates the resource through its lazy delegate.
  map.put("auth_error_generic", Res.string.auth_error_generic)
  // A key here must equal the resource's key argument, or a lookup by name misses it.
  map.put("auth_error_invalid_email", Res.string.auth_error_invalid_email)
  map.put("auth_error_network", Res.string.auth_error_network)
  map.put("auth_error_otp_invalid", Res.string.auth_error_otp_invalid)
}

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
private val notification_keyword_titleDelegate: Lazy<StringResource> = lazy {
    // 1531 + 58 + 1 for the line break = 1590, where notification_message_base starts.
    StringResource(
  "string:notification_keyword_title", "notification_keyword_title",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 1531, 58),
    )
)
}

public val Res.string.notification_keyword_title: StringResource by
    notification_keyword_titleDelegate

private val notification_message_baseDelegate: Lazy<StringResource> = lazy {
    // 1590 + 49 + 1 = 1640; a changed length here moves every offset after it.
    StringResource(
  "string:notification_message_base", "notification_message_base",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 1590, 49),
    )
)
}

public val Res.string.notification_message_base: StringResource by notification_message_baseDelegate

private val preflight_warning_body_crtDelegate: Lazy<StringResource> = lazy {
    // At 138 bytes, this ends at byte 1777, with its line break at 1778, so the next resource
    // starts at 1779.
    StringResource(
  "string:preflight_warning_body_crt", "preflight_warning_body_crt",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 1640, 138),
    )
)
}

public val Res.string.preflight_warning_body_crt: StringResource by
    preflight_warning_body_crtDelegate

private val preflight_warning_body_genericDelegate: Lazy<StringResource> = lazy {
    // 1779 + 118 + 1 = 1898, the first offset in String6.
    StringResource(
  "string:preflight_warning_body_generic", "preflight_warning_body_generic",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 1779, 118),
    )
)
}

public val Res.string.preflight_warning_body_generic: StringResource by
    preflight_warning_body_genericDelegate

/**
 * Every resource declared in this file is added here; a new resource that is not added cannot be
 * found by name in Res.allStringResources.
 */
@InternalResourceApi
internal fun _collectCommonMainString5Resources(map: MutableMap<String, StringResource>) {
  // Reading each property here creates the resource through its lazy delegate.
  map.put("notification_keyword_title", Res.string.notification_keyword_title)
  // Each key repeats the name given to StringResource; a different key would make the name lookup
  // miss.
  map.put("notification_message_base", Res.string.notification_message_base)
  map.put("preflight_warning_body_crt", Res.string.preflight_warning_body_crt)
  map.put("preflight_warning_body_generic", Res.string.preflight_warning_body_generic)
}

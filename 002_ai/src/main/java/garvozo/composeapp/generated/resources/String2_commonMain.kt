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
private val blocked_titleDelegate: Lazy<StringResource> = lazy {
    // 705 = 588 + 116 + 1, continuing String1's offsets in the same .cvr file. Regenerating that
    // file shifts all of these at once.
    StringResource(
  "string:blocked_title", "blocked_title",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 705, 41),
    )
)
}

public val Res.string.blocked_title: StringResource by blocked_titleDelegate

private val close_confirm_buttonDelegate: Lazy<StringResource> = lazy {
    // 747 = 705 + 41 + 1.
    StringResource(
  "string:close_confirm_button", "close_confirm_button",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 747, 36),
    )
)
}

public val Res.string.close_confirm_button: StringResource by close_confirm_buttonDelegate

private val close_confirm_jobs_suffixDelegate: Lazy<StringResource> = lazy {
    // 784 = 747 + 36 + 1.
    StringResource(
  "string:close_confirm_jobs_suffix", "close_confirm_jobs_suffix",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 784, 77),
    )
)
}

public val Res.string.close_confirm_jobs_suffix: StringResource by close_confirm_jobs_suffixDelegate

private val close_confirm_messageDelegate: Lazy<StringResource> = lazy {
    // 862 = 784 + 77 + 1. This line covers bytes 862 to 950 and its line break is at 951, so
    // String3 starts at 952.
    StringResource(
  "string:close_confirm_message", "close_confirm_message",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 862, 89),
    )
)
}

public val Res.string.close_confirm_message: StringResource by close_confirm_messageDelegate

/**
 * Every resource declared in this file is added here; a new resource that is not added cannot be
 * found by name in Res.allStringResources.
 */
@InternalResourceApi
internal fun _collectCommonMainString2Resources(map: MutableMap<String, StringResource>) {
  // Reading each property here creates the resource through its lazy delegate.
  map.put("blocked_title", Res.string.blocked_title)
  // The four keys match the four delegates above. A delegate added without a put stays reachable
  // only through its property.
  map.put("close_confirm_button", Res.string.close_confirm_button)
  map.put("close_confirm_jobs_suffix", Res.string.close_confirm_jobs_suffix)
  map.put("close_confirm_message", Res.string.close_confirm_message)
}

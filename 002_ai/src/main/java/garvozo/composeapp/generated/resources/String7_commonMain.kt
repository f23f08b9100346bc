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
private val update_availableDelegate: Lazy<StringResource> = lazy {
    // 2175 + 56 + 1 for the line break = 2232, where update_dismiss starts.
    StringResource(
  "string:update_available", "update_available",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 2175, 56),
    )
)
}

public val Res.string.update_available: StringResource by update_availableDelegate

private val update_dismissDelegate: Lazy<StringResource> = lazy {
    // 2232 + 34 + 1 = 2267; a longer text here moves every later offset.
    StringResource(
  "string:update_dismiss", "update_dismiss",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 2232, 34),
    )
)
}

public val Res.string.update_dismiss: StringResource by update_dismissDelegate

private val vault_lost_bodyDelegate: Lazy<StringResource> = lazy {
    // 2267 + 179 + 1 = 2447, the offset of vault_lost_title.
    StringResource(
  "string:vault_lost_body", "vault_lost_body",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 2267, 179),
    )
)
}

public val Res.string.vault_lost_body: StringResource by vault_lost_bodyDelegate

private val vault_lost_titleDelegate: Lazy<StringResource> = lazy {
    // 2447 + 52 + 1 = 2500, the first offset in String8.
    StringResource(
  "string:vault_lost_title", "vault_lost_title",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 2447, 52),
    )
)
}

public val Res.string.vault_lost_title: StringResource by vault_lost_titleDelegate

/**
 * Every resource declared in this file is added here; a new resource that is not added cannot be
 * found by name in Res.allStringResources.
 */
@InternalResourceApi
internal fun _collectCommonMainString7Resources(map: MutableMap<String, StringResource>) {
  // Reading each property here creates the resource through its lazy delegate.
  map.put("update_available", Res.string.update_available)
  // Keys must equal the resource names, or a lookup by name finds nothing.
  map.put("update_dismiss", Res.string.update_dismiss)
  map.put("vault_lost_body", Res.string.vault_lost_body)
  map.put("vault_lost_title", Res.string.vault_lost_title)
}

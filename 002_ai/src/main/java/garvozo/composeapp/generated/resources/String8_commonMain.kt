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
private val vault_missing_bodyDelegate: Lazy<StringResource> = lazy {
    // At 246 bytes, this is the longest line of these files; 2500 + 246 + 1 for the line break =
    // 2747.
    StringResource(
  "string:vault_missing_body", "vault_missing_body",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 2500, 246),
    )
)
}

public val Res.string.vault_missing_body: StringResource by vault_missing_bodyDelegate

private val vault_missing_titleDelegate: Lazy<StringResource> = lazy {
    // 2747 + 55 + 1 = 2803, where vault_unreadable_body starts.
    StringResource(
  "string:vault_missing_title", "vault_missing_title",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 2747, 55),
    )
)
}

public val Res.string.vault_missing_title: StringResource by vault_missing_titleDelegate

private val vault_unreadable_bodyDelegate: Lazy<StringResource> = lazy {
    // 2803 + 145 + 1 = 2949; editing this string shifts the two entries after it.
    StringResource(
  "string:vault_unreadable_body", "vault_unreadable_body",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 2803, 145),
    )
)
}

public val Res.string.vault_unreadable_body: StringResource by vault_unreadable_bodyDelegate

private val vault_unreadable_titleDelegate: Lazy<StringResource> = lazy {
    // 2949 + 54 + 1 = 3004, the offset of vault_wipe_confirm.
    StringResource(
  "string:vault_unreadable_title", "vault_unreadable_title",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 2949, 54),
    )
)
}

public val Res.string.vault_unreadable_title: StringResource by vault_unreadable_titleDelegate

private val vault_wipe_confirmDelegate: Lazy<StringResource> = lazy {
    // The last line of these files ends at byte 3057; any new string after it starts at 3058 or
    // later.
    StringResource(
  "string:vault_wipe_confirm", "vault_wipe_confirm",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 3004, 54),
    )
)
}

public val Res.string.vault_wipe_confirm: StringResource by vault_wipe_confirmDelegate

/**
 * Every resource declared in this file is added here; a new resource that is not added cannot be
 * found by name in Res.allStringResources.
 */
@InternalResourceApi
internal fun _collectCommonMainString8Resources(map: MutableMap<String, StringResource>) {
  // Reading each property here creates the resource through its lazy delegate.
  map.put("vault_missing_body", Res.string.vault_missing_body)
  // A key repeated here would replace the earlier entry in the map.
  map.put("vault_missing_title", Res.string.vault_missing_title)
  map.put("vault_unreadable_body", Res.string.vault_unreadable_body)
  map.put("vault_unreadable_title", Res.string.vault_unreadable_title)
  map.put("vault_wipe_confirm", Res.string.vault_wipe_confirm)
}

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
private val preflight_warning_body_vulkanDelegate: Lazy<StringResource> = lazy {
    // 1898 + 137 + 1 for the line break = 2036, where preflight_warning_confirm starts.
    StringResource(
  "string:preflight_warning_body_vulkan", "preflight_warning_body_vulkan",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 1898, 137),
    )
)
}

public val Res.string.preflight_warning_body_vulkan: StringResource by
    preflight_warning_body_vulkanDelegate

private val preflight_warning_confirmDelegate: Lazy<StringResource> = lazy {
    // 2036 + 37 + 1 = 2074; editing this string moves every later offset by the change in length.
    StringResource(
  "string:preflight_warning_confirm", "preflight_warning_confirm",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 2036, 37),
    )
)
}

public val Res.string.preflight_warning_confirm: StringResource by preflight_warning_confirmDelegate

private val preflight_warning_titleDelegate: Lazy<StringResource> = lazy {
    // 2074 + 55 + 1 = 2130, the offset of speaker_default_name.
    StringResource(
  "string:preflight_warning_title", "preflight_warning_title",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 2074, 55),
    )
)
}

public val Res.string.preflight_warning_title: StringResource by preflight_warning_titleDelegate

private val speaker_default_nameDelegate: Lazy<StringResource> = lazy {
    // 2130 + 44 + 1 = 2175, the first offset in String7.
    StringResource(
  "string:speaker_default_name", "speaker_default_name",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 2130, 44),
    )
)
}

public val Res.string.speaker_default_name: StringResource by speaker_default_nameDelegate

/**
 * Every resource declared in this file is added here; a new resource that is not added cannot be
 * found by name in Res.allStringResources.
 */
@InternalResourceApi
internal fun _collectCommonMainString6Resources(map: MutableMap<String, StringResource>) {
  // Reading each property here creates the resource through its lazy delegate.
  map.put("preflight_warning_body_vulkan", Res.string.preflight_warning_body_vulkan)
  // Keys must match the names exactly, since the map is looked up by name.
  map.put("preflight_warning_confirm", Res.string.preflight_warning_confirm)
  map.put("preflight_warning_title", Res.string.preflight_warning_title)
  map.put("speaker_default_name", Res.string.speaker_default_name)
}

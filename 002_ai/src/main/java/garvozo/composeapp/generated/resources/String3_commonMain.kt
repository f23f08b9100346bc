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
private val close_confirm_recording_cloud_batchDelegate: Lazy<StringResource> = lazy {
    // 952 = 862 + 89 + 1, continuing from String2.
    StringResource(
  "string:close_confirm_recording_cloud_batch", "close_confirm_recording_cloud_batch",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 952, 119),
    )
)
}

/**
 * Only the line wrap differs from the other declarations; the property reads the same kind of lazy
 * delegate.
 */
public val Res.string.close_confirm_recording_cloud_batch: StringResource by
    close_confirm_recording_cloud_batchDelegate

private val close_confirm_recording_cloud_streamDelegate: Lazy<StringResource> = lazy {
    // 1072 = 952 + 119 + 1.
    StringResource(
  "string:close_confirm_recording_cloud_stream", "close_confirm_recording_cloud_stream",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 1072, 116),
    )
)
}

public val Res.string.close_confirm_recording_cloud_stream: StringResource by
    close_confirm_recording_cloud_streamDelegate

private val close_confirm_recording_localDelegate: Lazy<StringResource> = lazy {
    // 1189 = 1072 + 116 + 1.
    StringResource(
  "string:close_confirm_recording_local", "close_confirm_recording_local",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 1189, 109),
    )
)
}

public val Res.string.close_confirm_recording_local: StringResource by
    close_confirm_recording_localDelegate

private val close_confirm_titleDelegate: Lazy<StringResource> = lazy {
    // 1299 = 1189 + 109 + 1. This line covers bytes 1299 to 1345.
    StringResource(
  "string:close_confirm_title", "close_confirm_title",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 1299, 47),
    )
)
}

public val Res.string.close_confirm_title: StringResource by close_confirm_titleDelegate

/**
 * Every resource declared in this file is added here; a new resource that is not added cannot be
 * found by name in Res.allStringResources.
 */
@InternalResourceApi
internal fun _collectCommonMainString3Resources(map: MutableMap<String, StringResource>) {
  // Reading each property here creates the resource through its lazy delegate.
  map.put("close_confirm_recording_cloud_batch", Res.string.close_confirm_recording_cloud_batch)
  // Keys must equal each resource's key argument. A typo here still compiles but breaks lookup by
  // name.
  map.put("close_confirm_recording_cloud_stream", Res.string.close_confirm_recording_cloud_stream)
  map.put("close_confirm_recording_local", Res.string.close_confirm_recording_local)
  map.put("close_confirm_title", Res.string.close_confirm_title)
}

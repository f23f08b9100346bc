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
private val device_defaultDelegate: Lazy<StringResource> = lazy {
    // Bytes 1347 to 1388 are this line and byte 1389 is its line break, so the next resource
    // starts at 1390.
    StringResource(
  "string:device_default", "device_default",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 1347, 42),
    )
)
}

public val Res.string.device_default: StringResource by device_defaultDelegate

private val dialog_cancelDelegate: Lazy<StringResource> = lazy {
    // 1390 + 29 + 1 for the line break = 1420, where dialog_exit starts; lengthening any string
    // shifts every later offset.
    StringResource(
  "string:dialog_cancel", "dialog_cancel",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 1390, 29),
    )
)
}

public val Res.string.dialog_cancel: StringResource by dialog_cancelDelegate

private val dialog_exitDelegate: Lazy<StringResource> = lazy {
    // An empty qualifier set makes this the only, default variant of the string.
    StringResource(
  "string:dialog_exit", "dialog_exit",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 1420, 27),
    )
)
}

public val Res.string.dialog_exit: StringResource by dialog_exitDelegate

private val notification_content_speakerDelegate: Lazy<StringResource> = lazy {
    // 1448 + 44 + 1 = 1493, the offset of notification_content_text.
    StringResource(
  "string:notification_content_speaker", "notification_content_speaker",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 1448, 44),
    )
)
}

public val Res.string.notification_content_speaker: StringResource by
    notification_content_speakerDelegate

/**
 * 1493 + 37 + 1 = 1531, the first offset in String5, so offsets run on across every file that
 * reads the same .cvr.
 */
private val notification_content_textDelegate: Lazy<StringResource> = lazy {
    StringResource(
  "string:notification_content_text", "notification_content_text",
    setOf(
      ResourceItem(setOf(),
    "${MD}values/strings.commonMain.cvr", 1493, 37),
    )
)
}

public val Res.string.notification_content_text: StringResource by notification_content_textDelegate

/**
 * Every resource declared in this file is added here; a new resource that is not added cannot be
 * found by name in Res.allStringResources.
 */
@InternalResourceApi
internal fun _collectCommonMainString4Resources(map: MutableMap<String, StringResource>) {
  // Reading each property here creates the resource through its lazy delegate.
  map.put("device_default", Res.string.device_default)
  // put replaces an entry with the same key, so a name used twice in this map keeps only the last
  // resource.
  map.put("dialog_cancel", Res.string.dialog_cancel)
  map.put("dialog_exit", Res.string.dialog_exit)
  map.put("notification_content_speaker", Res.string.notification_content_speaker)
  map.put("notification_content_text", Res.string.notification_content_text)
}

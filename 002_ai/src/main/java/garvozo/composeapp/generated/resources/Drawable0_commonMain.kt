/*
 * Declares each drawable as a lazily built DrawableResource whose id is "drawable:" plus its name,
 * with one ResourceItem that points at a file under the MD prefix. Each one is then exposed as an
 * extension property on Res.drawable. The collector at the end reads every property and puts it
 * into a caller's map under its bare name. The drawable map in ActualResourceCollectors calls it
 * once, and that call forces every lazy here to build its resource.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package garvozo.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same prefix that Res.readBytes and Res.getUri add in front of a relative path, so
 * every path built here points inside that folder.
 */
private const val MD: String = "composeResources/garvozo.composeapp.generated.resources/"

private val app_iconDelegate: Lazy<DrawableResource> = lazy {
    // The qualifier set is empty and only one item is given, so each drawable has a single file
    // and no locale or density variants.
    DrawableResource(
  "drawable:app_icon",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/app_icon.png", -1, -1),
    )
)
}

public val Res.drawable.app_icon: DrawableResource by app_iconDelegate

/**
 * The key is compose_multiplatform but the file is compose-multiplatform.xml. Lookups by name use
 * the key, while loading uses the path, so the two do not have to match.
 */
private val compose_multiplatformDelegate: Lazy<DrawableResource> = lazy {
    DrawableResource(
  "drawable:compose_multiplatform",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/compose-multiplatform.xml", -1, -1),
    )
)
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
public val Res.drawable.compose_multiplatform: DrawableResource by compose_multiplatformDelegate

private val ic_appleDelegate: Lazy<DrawableResource> = lazy {
    DrawableResource(
  "drawable:ic_apple",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/ic_apple.xml", -1, -1),
    )
)
}

public val Res.drawable.ic_apple: DrawableResource by ic_appleDelegate

private val ic_googleDelegate: Lazy<DrawableResource> = lazy {
    DrawableResource(
  "drawable:ic_google",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/ic_google.xml", -1, -1),
    )
)
}

public val Res.drawable.ic_google: DrawableResource by ic_googleDelegate

private val ic_microsoftDelegate: Lazy<DrawableResource> = lazy {
    DrawableResource(
  "drawable:ic_microsoft",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/ic_microsoft.xml", -1, -1),
    )
)
}

public val Res.drawable.ic_microsoft: DrawableResource by ic_microsoftDelegate

/**
 * PNG and XML drawables are declared the same way, and only the extension in the path tells them
 * apart.
 */
private val menu_header_imageDelegate: Lazy<DrawableResource> = lazy {
    DrawableResource(
  "drawable:menu_header_image",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/menu_header_image.png", -1, -1),
    )
)
}

public val Res.drawable.menu_header_image: DrawableResource by menu_header_imageDelegate

private val onboarding_keyword_detectionDelegate: Lazy<DrawableResource> = lazy {
    DrawableResource(
  "drawable:onboarding_keyword_detection",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/onboarding_keyword_detection.png", -1, -1),
    )
)
}

public val Res.drawable.onboarding_keyword_detection: DrawableResource by
    onboarding_keyword_detectionDelegate

private val onboarding_realtime_transcriptionDelegate: Lazy<DrawableResource> = lazy {
    DrawableResource(
  "drawable:onboarding_realtime_transcription",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/onboarding_realtime_transcription.png", -1, -1),
    )
)
}

public val Res.drawable.onboarding_realtime_transcription: DrawableResource by
    onboarding_realtime_transcriptionDelegate

private val onboarding_smart_summariesDelegate: Lazy<DrawableResource> = lazy {
    DrawableResource(
  "drawable:onboarding_smart_summaries",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/onboarding_smart_summaries.png", -1, -1),
    )
)
}

public val Res.drawable.onboarding_smart_summaries: DrawableResource by
    onboarding_smart_summariesDelegate

/**
 * Keys are stored without the "drawable:" prefix. For example, "app_icon" maps to the resource
 * whose id is "drawable:app_icon". The nine keys are all different, so no put here replaces an
 * earlier one.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("app_icon", Res.drawable.app_icon)
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("ic_apple", Res.drawable.ic_apple)
  map.put("ic_google", Res.drawable.ic_google)
  map.put("ic_microsoft", Res.drawable.ic_microsoft)
  map.put("menu_header_image", Res.drawable.menu_header_image)
  map.put("onboarding_keyword_detection", Res.drawable.onboarding_keyword_detection)
  map.put("onboarding_realtime_transcription", Res.drawable.onboarding_realtime_transcription)
  map.put("onboarding_smart_summaries", Res.drawable.onboarding_smart_summaries)
}

/*
 * Builds name-keyed maps of the registered resources of each kind and exposes each map as an
 * extension property on Res. Each map is built once, on first read, by its lazy delegate. The
 * drawable map is filled by one collector, and the string map by nine collectors that all write
 * into the same mutable map in turn. The string-array, plural and font maps get no collector.
 */
package garvozo.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
private val allDrawableResourcesDelegate = lazy<Map<String, DrawableResource>> {
    // Filled in place by the collector below, then returned as the lazy value, so every later read
    // sees this same instance.
    val map = mutableMapOf<String, DrawableResource>()
    _collectCommonMainDrawable0Resources(map)
    map
}

/**
 * Kotlin's lazy is synchronized by default, so threads that read this at the same moment still
 * share one map.
 */
public val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesDelegate

@OptIn(InternalResourceApi::class)
private val allStringResourcesDelegate = lazy<Map<String, StringResource>> {
    val map = mutableMapOf<String, StringResource>()
    _collectCommonMainString0Resources(map)
    _collectCommonMainString1Resources(map)
    _collectCommonMainString2Resources(map)
    _collectCommonMainString3Resources(map)
    _collectCommonMainString4Resources(map)
    _collectCommonMainString5Resources(map)
    _collectCommonMainString6Resources(map)
    _collectCommonMainString7Resources(map)
    _collectCommonMainString8Resources(map)
    map
}

public val Res.allStringResources: Map<String, StringResource> by allStringResourcesDelegate

/**
 * Nothing is added before returning, so this map is always empty and a lookup by any name returns
 * null.
 */
private val allStringArrayResourcesDelegate = lazy<Map<String, StringArrayResource>> {
    val map = mutableMapOf<String, StringArrayResource>()
    map
}

public val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesDelegate

private val allPluralStringResourcesDelegate = lazy<Map<String, PluralStringResource>> {
    val map = mutableMapOf<String, PluralStringResource>()
    map
}

public val Res.allPluralStringResources: Map<String, PluralStringResource> by
    allPluralStringResourcesDelegate

private val allFontResourcesDelegate = lazy<Map<String, FontResource>> {
    val map = mutableMapOf<String, FontResource>()
    map
}

public val Res.allFontResources: Map<String, FontResource> by allFontResourcesDelegate

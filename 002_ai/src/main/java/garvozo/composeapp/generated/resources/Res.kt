/*
 * Res holds the resource folder prefix. readBytes and getUri add it in front of a relative path,
 * and the empty nested objects only serve as receivers for the generated resource extension
 * properties.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package garvozo.composeapp.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  /**
   * For example, "drawable/app_icon.png" reads
   * composeResources/garvozo.composeapp.generated.resources/drawable/app_icon.png. Because this is
   * a suspend function, it must be called from a coroutine.
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/garvozo.composeapp.generated.resources/" + path)

  public fun getUri(path: String): String =
      getResourceUri("composeResources/garvozo.composeapp.generated.resources/" + path)

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}

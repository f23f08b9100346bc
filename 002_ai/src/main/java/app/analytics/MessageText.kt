/*
 * Message text held either as a Compose string resource or as a literal string.
 */
package app.analytics

import org.jetbrains.compose.resources.StringResource

sealed interface MessageText {
    data class Res(val value: StringResource) : MessageText
    data class Str(val value: String) : MessageText
}

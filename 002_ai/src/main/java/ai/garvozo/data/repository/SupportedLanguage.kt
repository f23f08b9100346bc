package ai.garvozo.data.repository

import kotlinx.serialization.Serializable

/**
 * User-facing language option: a language `code` and its display `name`.
 */
@Serializable
data class SupportedLanguage(
    val code: String,
    val name: String,
)

/*
 * Serializable request that carries a session id, a document type and an optional prompt.
 */
package ai.garvozo.feature.documents.data

import kotlinx.serialization.Serializable

@Serializable
internal data class GenerateDocumentRequest(
    val sessionId: String,
    val type: String,
    val prompt: String? = null,
)

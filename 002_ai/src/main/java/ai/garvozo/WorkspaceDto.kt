package ai.garvozo

import kotlinx.serialization.Serializable

/** A workspace the account belongs to; recordings are filed under the active one. */
@Serializable
data class WorkspaceDto(val id: String, val name: String)

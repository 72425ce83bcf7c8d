package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/**
 * Une commande associée à une capability, prête à être sérialisée.
 */
@Serializable
data class DispatchableCommand(
    val command_id: String,
    val action: String,
    val capability: String,
    val params: Map<String, String>,
)

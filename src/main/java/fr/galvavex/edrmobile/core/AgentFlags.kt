package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/**
 * Flags d'autorisation côté agent.
 */
@Serializable
data class AgentFlags(
    val send_posture_to_soc: Boolean = false,
    val send_audit_log_to_soc: Boolean = false,
    val send_inventory_to_soc: Boolean = false,
)

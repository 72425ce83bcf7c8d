/*
 * Serializable inventory record combining system id, agent version, generation time, hardware info
 * and app list.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class InventorySnapshot(
    val system_uuid: String,
    val agent_version: String,
    val generated_at: String,
    val hardware: HardwareInfo,
    val apps: List<AppEntry>,
)

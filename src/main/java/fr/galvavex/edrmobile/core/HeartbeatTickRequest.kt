/*
 * Holds the inputs for one heartbeat tick as a serializable record: connection details, device
 * identity, optional device and posture readings, two boolean flags, and a list of public-key
 * entries.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/**
 * Property names are used as serialized keys exactly as written, so renaming one changes the
 * format; decoding fails if any of the first six fields is missing, while the others take their
 * defaults.
 */
@Serializable
data class HeartbeatTickRequest(
    val server_url: String,
    val api_key: String,
    val data_dir: String,
    val agent_version: String,
    val platform: String,
    val system_uuid: String,
    val hostname: String? = null,
    val battery_level: Int? = null,
    val thermal_state: String? = null,
    val mdm_enrolled: Boolean? = null,
    val mdm_provider: String? = null,
    val mdm_tier: String? = null,
    val integrity_token: String? = null,
    val posture: PostureReport? = null,
    val drain_audit_log: Boolean = false,
    val send_inventory: Boolean = false,
    val pubkeys: List<PubKeyEntry> = emptyList()
)

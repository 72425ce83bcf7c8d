package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/** What one heartbeat tick brought back from the SOC. */
@Serializable
data class HeartbeatOutcome(
    val success: Boolean,
    val error: String? = null,
    val capability_set_changed: Boolean = false,
    val blocklist_update_needed: Boolean = false,
    val feeds_to_pull: List<FeedAnnouncement> = emptyList(),
    val commands_to_dispatch: List<DispatchableCommand> = emptyList(),
)

/*
 * Serializable request of data directory, system UUID and agent version strings; duration_days may
 * be left out and defaults to null.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class StartTrialRequest(
    val data_dir: String,
    val system_uuid: String,
    val agent_version: String,
    val duration_days: Long? = null,
)

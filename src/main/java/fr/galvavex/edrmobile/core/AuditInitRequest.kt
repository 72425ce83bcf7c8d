/*
 * Serializable payload holding a single data directory path under the key data_dir.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class AuditInitRequest(
    val data_dir: String,
)

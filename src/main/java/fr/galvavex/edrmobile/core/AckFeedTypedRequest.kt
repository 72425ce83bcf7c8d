package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/**
 * Request body acknowledging the synced version of one `feed_type` channel
 * of a data directory.
 */
@Serializable
data class AckFeedTypedRequest(
    val data_dir: String,
    val feed_type: String,
    val version: Long,
)

package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/** Request body acknowledging the synced feed version of a data directory. */
@Serializable
data class AckFeedRequest(val data_dir: String, val version: Long)

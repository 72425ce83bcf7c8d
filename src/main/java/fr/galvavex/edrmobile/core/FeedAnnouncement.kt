package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/**
 * Pointeur vers un flux publié par le backend.
 */
@Serializable
data class FeedAnnouncement(
    val feed_type: String,
    val version: Long,
    val url: String,
)

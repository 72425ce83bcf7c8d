package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/** Reply of an IP blocklist lookup. */
@Serializable
data class IpBlocklistMatchResponse(
    val matched: Boolean,
    val source: String? = null,
    val category: String? = null,
    val first_seen: String? = null,
    val pattern: String? = null,
)

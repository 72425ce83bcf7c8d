/*
 * Serializable request with a required enabled flag and optional triggered_by string defaulting to
 * null.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class NetworkIsolationRequest(
    val enabled: Boolean,
    val triggered_by: String? = null,
)

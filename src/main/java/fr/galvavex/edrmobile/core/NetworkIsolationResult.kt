/*
 * Serializable pair of required booleans, enabled and changed, handled through
 * kotlinx.serialization annotations.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class NetworkIsolationResult(
    val enabled: Boolean,
    val changed: Boolean,
)

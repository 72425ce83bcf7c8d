/*
 * Serializable rule pairing a pattern with an action; category may be omitted, defaulting to null.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class BlocklistRule(
    val pattern: String,
    val action: String,
    val category: String? = null
)

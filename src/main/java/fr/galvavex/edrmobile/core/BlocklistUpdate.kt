/*
 * Serializable wrapper that carries a whole list of BlocklistRule entries as one update.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class BlocklistUpdate(
    val rules: List<BlocklistRule>
)

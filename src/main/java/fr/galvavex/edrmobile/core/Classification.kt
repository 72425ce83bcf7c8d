/*
 * Serializable action record whose domain, pattern and category default to null when absent.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class Classification(
    val action: String,
    val domain: String? = null,
    val matched_pattern: String? = null,
    val category: String? = null,
)

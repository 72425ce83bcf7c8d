/*
 * Serializable signal record that pairs an id and a message with an integer weight.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class Signal(
    val id: String,
    val message: String,
    val weight: Int,
)

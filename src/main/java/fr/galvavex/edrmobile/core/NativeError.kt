/*
 * Serializable wrapper holding one required error message string, mapped through
 * kotlinx.serialization.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class NativeError(
    val error: String,
)

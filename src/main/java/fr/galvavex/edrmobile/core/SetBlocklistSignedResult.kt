/*
 * Serializable result with an integer loaded count, a long version and a trust string.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class SetBlocklistSignedResult(
    val loaded: Int,
    val version: Long,
    val trust: String,
)

/*
 * Serializable record of an apply step: loaded count, version and trust string.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class IpBlocklistApplyResult(
    val loaded: Int,
    val version: Long,
    val trust: String,
)

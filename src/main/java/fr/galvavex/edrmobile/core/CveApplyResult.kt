/*
 * Serializable result carrying a loaded count, a Long version and a trust string.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class CveApplyResult(val loaded: Int, val version: Long, val trust: String)

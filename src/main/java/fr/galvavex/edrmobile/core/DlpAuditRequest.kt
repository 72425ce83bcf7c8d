/*
 * Serializable policy-toggle payload; a missing triggered_by decodes as null.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class DlpAuditRequest(
    val policy: String,
    val enabled: Boolean,
    val triggered_by: String? = null
)

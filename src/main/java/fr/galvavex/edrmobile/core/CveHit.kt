package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/**
 * Résultat CVE.
 */
@Serializable
data class CveHit(
    val cve_id: String,
    val severity: String,
    val cvss: Float? = null,
    val description: String? = null,
    val source: String? = null,
    val published_at: String? = null,
)

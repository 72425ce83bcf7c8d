/*
 * Serializable per-package reputation report; exodus may be absent from input, defaulting to null.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class ReputationReport(
    val package_name: String,
    val risk_score: Int,
    val verdict: String,
    val signals: List<Signal>,
    val exodus: ExodusInfo? = null
)

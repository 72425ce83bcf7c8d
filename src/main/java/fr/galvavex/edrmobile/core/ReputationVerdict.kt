/*
 * Verdict with risk score and sources; unlike ReputationReport, not marked @Serializable.
 */
package fr.galvavex.edrmobile.core

data class ReputationVerdict(
    val verdict: String,
    val risk_score: Int,
    val sources: List<String>
)

package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/** Reply of a reputation lookup; the verdict fields are set only on a match. */
@Serializable
data class ReputationLookupResponse(
    val matched: Boolean,
    val verdict: String? = null,
    val risk_score: Long? = null,
    val sources: List<String>? = null,
)

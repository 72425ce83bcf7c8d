package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/** Device posture: healthy, acceptable, risky or compromised, with its signals. */
@Serializable
data class PostureReport(
    val verdict: String,
    val risk_score: Int,
    val signals: List<PostureSignal>,
)

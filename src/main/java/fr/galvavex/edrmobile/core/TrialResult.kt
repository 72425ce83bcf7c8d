package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/** A trial just started: its end and the days it has left. */
@Serializable
data class TrialResult(val expires_at: String, val days_remaining: Long)

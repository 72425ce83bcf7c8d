package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/** Result of applying a signed app-reputation feed. */
@Serializable
data class ReputationApplyResult(val loaded: Int, val version: Long, val trust: String)

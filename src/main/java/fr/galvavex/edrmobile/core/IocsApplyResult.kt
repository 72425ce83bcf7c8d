package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/** Résultat de l'application d'un lot d'IOC. */
@Serializable
data class IocsApplyResult(
    val loaded: Int,
    val version: Long,
    val trust: String,
)

package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/** Résultat de la recherche d'un IOC. */
@Serializable
data class IocMatchResponse(
    val matched: Boolean,
    val source: String? = null,
    val category: String? = null,
    val first_seen: String? = null,
)

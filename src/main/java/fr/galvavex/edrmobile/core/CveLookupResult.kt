package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/** Résultat d'un lookup de CVE. */
@Serializable
data class CveLookupResult(
    val matched: Boolean,
    val count: Int = 0,
    val cves: List<CveHit> = emptyList(),
)

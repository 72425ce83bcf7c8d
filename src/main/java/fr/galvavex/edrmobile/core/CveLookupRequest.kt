package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/**
 * Paramètres d'une recherche CVE.
 */
@Serializable
data class CveLookupRequest(
    val data_dir: String,
    val platform: String,
    val os_version: String,
)

package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/**
 * Entrée d'inventaire applicatif : une application installée et ses métadonnées.
 */
@Serializable
data class AppEntry(
    val package_name: String,
    val display_name: String,
    val version_name: String? = null,
    val version_code: Long? = null,
    val installer_source: String? = null,
    val install_time_ms: Long? = null,
    val category: String? = null,
    val permissions: List<String> = emptyList(),
    val sha256: String? = null,
)

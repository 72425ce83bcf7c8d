package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/** Fields matched against the applied IOC feed. */
@Serializable
data class IocMatchRequest(
    val data_dir: String,
    val sha256: String,
    val package_name: String? = null,
    val install_source: String? = null,
    val requested_permissions: List<String> = emptyList(),
)

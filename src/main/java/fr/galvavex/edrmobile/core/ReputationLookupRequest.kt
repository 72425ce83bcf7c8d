package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/** An app looked up in the applied reputation feed. */
@Serializable
data class ReputationLookupRequest(
    val data_dir: String,
    val package_name: String,
    val version_code: Long? = null,
    val install_source: String? = null,
    val requested_permissions: List<String> = emptyList(),
)

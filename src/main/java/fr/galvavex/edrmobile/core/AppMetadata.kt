/*
 * Serializable app description keyed by its property names; version_code may be omitted from input
 * and then defaults to null.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class AppMetadata(
    val package_name: String,
    val display_name: String,
    val category: String,
    val declared_permissions: List<String>,
    val version_code: Long? = null,
)

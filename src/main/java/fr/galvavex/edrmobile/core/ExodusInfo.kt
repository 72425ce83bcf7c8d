/*
 * Serializable per-package record of trackers and signals; only version may be missing from input,
 * and then it decodes as null.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class ExodusInfo(
    val package_name: String,
    val version: String? = null,
    val tracker_count: Int,
    val trackers: List<String>,
    val signals: List<Signal>,
    val from_cache: Boolean
)

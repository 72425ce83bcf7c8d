/*
 * Serializable request pairing a data directory with one inventory snapshot.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class InventoryWriteReq(
    val data_dir: String,
    val snapshot: InventorySnapshot,
)

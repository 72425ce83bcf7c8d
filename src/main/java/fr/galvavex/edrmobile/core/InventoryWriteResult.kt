package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/** Where the inventory snapshot was written and how many bytes. */
@Serializable
data class InventoryWriteResult(val bytes_written: Long, val path: String)

package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/** Licence status request: the data dir and this device's id. */
@Serializable
data class ReadStatusRequest(val data_dir: String, val system_uuid: String)

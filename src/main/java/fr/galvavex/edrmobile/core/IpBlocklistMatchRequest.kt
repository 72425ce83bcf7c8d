/*
 * Serializable request pairing a data directory string with an IP string.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable data class IpBlocklistMatchRequest(val data_dir: String, val ip: String)

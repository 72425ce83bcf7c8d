package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/** Version of the native core. */
@Serializable
data class VersionInfo(val version: String)

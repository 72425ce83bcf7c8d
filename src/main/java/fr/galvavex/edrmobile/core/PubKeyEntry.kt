package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/** A pinned Ed25519 public key (32 bytes as hex) and its id. */
@Serializable
data class PubKeyEntry(val key_id: String, val public_key_hex: String)

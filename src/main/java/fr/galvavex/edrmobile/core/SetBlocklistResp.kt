/*
 * Serializable response holding a single integer count in its loaded field.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class SetBlocklistResp(val loaded: Int)

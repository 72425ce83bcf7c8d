/*
 * Plain data holder of four nullable strings, not marked serializable.
 */
package fr.galvavex.edrmobile.core

data class IpBlocklistMatch(val source: String?, val category: String?, val first_seen: String?, val pattern: String?)

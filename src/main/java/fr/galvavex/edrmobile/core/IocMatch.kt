package fr.galvavex.edrmobile.core

/**
 * An IOC hit; every field may be null.
 */
data class IocMatch(val source: String?, val category: String?, val first_seen: String?)

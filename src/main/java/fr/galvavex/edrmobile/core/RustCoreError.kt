/*
 * Unchecked exception carrying only a message, with no wrapped cause.
 */
package fr.galvavex.edrmobile.core

class RustCoreError(message: String) : RuntimeException(message)

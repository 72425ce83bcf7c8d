/*
 * Each dispatched command ends in exactly one of these five cases, and every case carries the
 * command id and a message, so callers can log any outcome the same way.
 */
package fr.galvavex.edrmobile.admin

/**
 * Result of one dispatched command; HeartbeatWorker logs the subclass name and message.
 */
sealed class DispatchOutcome {
    abstract val commandId: String
    abstract val message: String

    data class Success(override val commandId: String, override val message: String) : DispatchOutcome()

    data class Failed(override val commandId: String, override val message: String) : DispatchOutcome()

    data class PermissionMissing(override val commandId: String, override val message: String) : DispatchOutcome()

    data class Deferred(override val commandId: String, override val message: String) : DispatchOutcome()

    data class NotImplemented(override val commandId: String, val action: String) : DispatchOutcome() {
        /**
         * The message is built from the action name, so for action "wipe" it reads "Action 'wipe'
         * is not implemented on this agent."
         */
        override val message: String get() = "Action '$action' is not implemented on this agent."
    }
}

/*
 * Closed set of server-check states: idle, checking, or failed with a message.
 */
package fr.galvavex.edrmobile.ui.screens.onboarding

sealed class ServerProbe {
    data object Idle : ServerProbe()

    data object Checking : ServerProbe()

    data class Failed(val message: String) : ServerProbe()
}

/*
 * Models three protection statuses, each with a French default title and a subtitle the caller
 * must supply.
 */
package fr.galvavex.edrmobile.ui.components

sealed class ProtectionState {
    abstract val title: String
    abstract val subtitle: String

    data class Protected(
        override val title: String = "Vous êtes protégé",
        override val subtitle: String,
    ) : ProtectionState()

    /**
     * Unlike Protected, this and ThreatDetected carry a call-to-action label and click handler, so
     * data-class equality also compares the handler.
     */
    data class ActionRequired(
        override val title: String = "Action requise",
        override val subtitle: String,
        val ctaLabel: String,
        val onCtaClick: () -> Unit,
    ) : ProtectionState()

    data class ThreatDetected(
        override val title: String = "Menace détectée",
        override val subtitle: String,
        val ctaLabel: String,
        val onCtaClick: () -> Unit,
    ) : ProtectionState()
}

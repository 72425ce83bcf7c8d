package fr.galvavex.edrmobile.ui.screens.onboarding

/** How the wizard reached Done: a saved licence key, or a licence requested by email. */
sealed class ActivationKind {
    /**
     * Carries no data; Done reads the server URL from the state instead.
     */
    data object Paid : ActivationKind()

    data class LicenseRequested(val emailSentTo: String) : ActivationKind()
}

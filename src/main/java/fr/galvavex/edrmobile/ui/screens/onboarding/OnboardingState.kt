package fr.galvavex.edrmobile.ui.screens.onboarding

import fr.galvavex.edrmobile.core.PostureReport

/**
 * Everything the onboarding wizard shows; OnboardingViewModel copies it on each change.
 */
data class OnboardingState(
    val step: Step = Step.Welcome,
    val serverUrl: String = "",
    val serverProbe: ServerProbe = ServerProbe.Idle,
    val licenseKey: String = "",
    val requestEmail: String = "",
    val requestCompany: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val activationKind: ActivationKind? = null,
    val postureReport: PostureReport? = null,
)

package fr.galvavex.edrmobile.ui.screens.onboarding

/**
 * Étapes du mini-wizard d'onboarding client (Welcome → Activation → Done).
 */
enum class Step { Welcome, Activation, Done }

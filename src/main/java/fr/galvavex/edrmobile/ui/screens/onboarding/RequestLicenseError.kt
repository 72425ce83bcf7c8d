package fr.galvavex.edrmobile.ui.screens.onboarding

import kotlinx.serialization.Serializable

/** A refused licence request, tagged with the backend's error code. */
class RequestLicenseError(val code: String, val serverMessage: String?) :
    Exception(serverMessage ?: code)

/** The backend's structured error body (422, 429, 502). */
@Serializable
data class RequestLicenseErrorBody(val error: String? = null, val message: String? = null)

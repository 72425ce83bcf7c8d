/*
 * Serializable license-request reply; every field has a default, so keys missing from the payload
 * decode as false or null.
 */
package fr.galvavex.edrmobile.ui.screens.onboarding

import kotlinx.serialization.Serializable

@Serializable
internal data class RequestLicenseResponse(
    val ok: Boolean = false,
    val tenant_id: String? = null,
    val tenant_status: String? = null,
    val email_sent_to: String? = null,
    val expires_at: String? = null,
    val idempotent: Boolean = false,
)

package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/**
 * Per-flavor MDM scaffold config.
 *
 * Every field is optional; missing values fall back to `null`
 * (or `false` for `skip_onboarding`).
 */
@Serializable
data class MdmConfig(
    val server_url: String? = null,
    val api_key: String? = null,
    val tenant_hint: String? = null,
    val skip_onboarding: Boolean = false,
    val flags: AgentFlags? = null,
    /**
     * Optional public keys used to verify signed vendor threat feeds.
     */
    val feed_pubkeys: List<PubKeyEntry>? = null,
    /**
     * Whether to report the detected MDM provider back to the server
     * on enrollment. `null` when not configured.
     */
    val report_mdm_provider: Boolean? = null,
)

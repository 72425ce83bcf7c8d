package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/** kind is paid, trial, trial_expired or none; days_remaining only for a trial. */
@Serializable
data class LicenseStatus(val kind: String, val days_remaining: Long? = null)

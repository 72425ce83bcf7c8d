package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/**
 * Raw device posture probes. Every field is optional; a probe that was not
 * collected stays null (or empty for the list).
 */
@Serializable
data class PostureProbes(
    val platform: String? = null,
    val has_su_binary: Boolean? = null,
    val has_superuser_apk: Boolean? = null,
    val has_magisk_db: Boolean? = null,
    val has_busybox: Boolean? = null,
    val has_cydia_app: Boolean? = null,
    val has_sileo_app: Boolean? = null,
    val has_apt_dirs: Boolean? = null,
    val has_mobile_substrate: Boolean? = null,
    val can_fork: Boolean? = null,
    val debugger_attached: Boolean? = null,
    val build_fingerprint: String? = null,
    val hardware: String? = null,
    val disk_encrypted: Boolean? = null,
    val screen_lock_enabled: Boolean? = null,
    /** Number of user-installed root CA certificates. */
    val user_root_ca_count: Int? = null,
    /** Names of suspect user-installed root CAs; empty when there are none. */
    val suspect_root_ca_names: List<String> = emptyList(),
    /** OS version string. */
    val os_version: String? = null,
    /** Days since the most recent OS security patch, or null if unknown. */
    val days_since_patch: Int? = null,
)

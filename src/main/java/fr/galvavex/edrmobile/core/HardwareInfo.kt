package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/**
 * Inventaire matériel de l'appareil.
 *
 * Les champs nullables peuvent rester à null lorsque l'information n'est pas disponible.
 */
@Serializable
data class HardwareInfo(
    // ── Identité ──────────────────────────────────────────────────────────
    val platform: String,
    val manufacturer: String,
    val model: String,
    val os_name: String,
    val os_version: String,
    val kernel_version: String? = null,

    // ── CPU ───────────────────────────────────────────────────────────────
    val cpu_model: String? = null,
    val cpu_count: Int,

    // ── Mémoire & stockage (en Mo) ──
    val ram_total_mb: Long,
    val disk_total_mb: Long,
    val disk_free_mb: Long,

    // ── Écran ─────────────────────────────────────────────────────────────
    val screen_width_px: Int? = null,
    val screen_height_px: Int? = null,

    // ── Connectivité ──────────────────────────────────────────────────────
    val carrier_mcc_mnc: String? = null,

    // ── État batterie ─────────────────────────────────────────────────────
    val battery_saver: Boolean? = null,
)

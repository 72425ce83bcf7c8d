/*
 * Five accent tones, Neutral through Danger plus Orange, for KPI display.
 */
package fr.galvavex.edrmobile.ui.components

enum class KpiAccent { Neutral, Success, Warning, Danger, Orange }

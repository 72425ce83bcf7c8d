/*
 * Pairs a display label with that app's reputation report for one list row.
 */
package fr.galvavex.edrmobile.ui.screens

import fr.galvavex.edrmobile.core.ReputationReport

data class AppRow(val label: String, val report: ReputationReport)

/*
 * Represents the app list screen as either still loading or loaded with its rows.
 */
package fr.galvavex.edrmobile.ui.screens

sealed interface AppListState {
    data object Loading : AppListState
    data class Loaded(val items: List<AppRow>) : AppListState
}

/*
 * Hosts the app's single activity. On creation it applies a light Material theme built from the
 * Galvavex palette and checks once whether merged agent configuration exists. If it does,
 * MainShell shows a top bar, one of three tab screens and a bottom navigation bar; otherwise the
 * onboarding screen runs, and its finish callback flips the flag to reveal the shell. The selected
 * tab is remembered state inside MainShell, read by the top bar subtitle, the content area and
 * BottomNav, which reports clicks back through a callback.
 */
package fr.galvavex.edrmobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.composables.icons.lucide.CircleHelp
import com.composables.icons.lucide.LayoutDashboard
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Package2

import fr.galvavex.edrmobile.core.AgentConfig
import fr.galvavex.edrmobile.ui.components.GalvavexTopBar
import fr.galvavex.edrmobile.ui.screens.AppListScreen
import fr.galvavex.edrmobile.ui.screens.DashboardScreen
import fr.galvavex.edrmobile.ui.screens.HelpScreen
import fr.galvavex.edrmobile.ui.screens.onboarding.OnboardingScreen
import fr.galvavex.edrmobile.ui.theme.GalvavexColors

/**
 * The Galvavex EDR mobile app shell: a bottom-tab layout (Dashboard / Apps / Help), after the
 * onboarding wizard while no server URL and API key are configured.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the Compose tree is laid out edge to edge from its first
        // frame, behind the system bars.
        enableEdgeToEdge()
        setContent {
            // Light color scheme built from the Galvavex palette.
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = GalvavexColors.Accent,
                    onPrimary = GalvavexColors.BgWhite,
                    secondary = GalvavexColors.TextSecondary,
                    surface = GalvavexColors.BgWhite,
                    onSurface = GalvavexColors.TextPrimary,
                    background = GalvavexColors.BgBody,
                    onBackground = GalvavexColors.TextPrimary,
                    error = GalvavexColors.Danger,
                    outline = GalvavexColors.BorderLight,
                    outlineVariant = GalvavexColors.BorderLight,
                ),
            ) {
                Surface(modifier = Modifier.fillMaxSize(), color = GalvavexColors.BgBody) {
                    // Because of remember, loadMerged runs only on first composition rather than
                    // on every recomposition; a non-null result means configuration is already
                    // present, so onboarding is skipped.
                    var showShell by remember {
                        mutableStateOf(AgentConfig.loadMerged(this@MainActivity, GalvavexApp.dataDir) != null)
                    }
                    // Nothing in this file sets showShell back to false, so once onboarding
                    // finishes the shell stays until the activity is recreated and the config is
                    // re-read.
                    if (showShell) MainShell() else OnboardingScreen(onFinished = { showShell = true })
                }
            }
        }
    }
}

/**
 * Each title serves both as the bottom-bar label and as the icon's content description for
 * accessibility.
 */
private enum class Tab(
    val title: String,
) {
    Dashboard("Dashboard"),
    Apps("Apps"),
    Help("Help"),
}

@Composable
private fun MainShell() {
    // Plain remember, not rememberSaveable, so the selection resets to Dashboard whenever the
    // activity is recreated, for example on rotation.
    var tab by remember { mutableStateOf(Tab.Dashboard) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GalvavexColors.BgBody),
    ) {
        // The top bar's help action selects the same Help tab as the bottom item. The subtitle's
        // when is exhaustive over Tab, so adding an entry forces a new branch here and in the
        // content switch below.
        GalvavexTopBar(
            onHelp = { tab = Tab.Help },
            subtitle = when (tab) {
                Tab.Dashboard -> "Mobile threat defense"
                Tab.Apps -> "Installed app reputation"
                Tab.Help -> "How protection works"
            },
        )
        // weight(1f) gives the content box all height left after the top bar and nav bar, which
        // keeps the nav bar pinned to the bottom.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                // The dashboard's "see all apps" action switches tabs through the same state that
                // BottomNav writes.
                Tab.Dashboard -> DashboardScreen(
                    onSeeAllApps = { tab = Tab.Apps },
                )
                Tab.Apps -> AppListScreen()
                Tab.Help -> HelpScreen()
            }
        }
        BottomNav(current = tab, onSelect = { tab = it })
    }
}

/** Bottom nav with muted labels and an accent indicator. */
@Composable
private fun BottomNav(current: Tab, onSelect: (Tab) -> Unit) {
    // Items are written out one per tab rather than generated from Tab.entries, so a new Tab also
    // needs a new NavigationBarItem here.
    NavigationBar(
        containerColor = GalvavexColors.BgWhite,
        contentColor = GalvavexColors.TextPrimary,
    ) {
        NavigationBarItem(
            selected = current == Tab.Dashboard,
            onClick = { onSelect(Tab.Dashboard) },
            icon = { Icon(Lucide.LayoutDashboard, contentDescription = Tab.Dashboard.title) },
            label = { Text(Tab.Dashboard.title) },
            colors = navItemColors(),
        )
        NavigationBarItem(
            selected = current == Tab.Apps,
            onClick = { onSelect(Tab.Apps) },
            icon = { Icon(Lucide.Package2, contentDescription = Tab.Apps.title) },
            label = { Text(Tab.Apps.title) },
            colors = navItemColors(),
        )
        NavigationBarItem(
            selected = current == Tab.Help,
            onClick = { onSelect(Tab.Help) },
            icon = { Icon(Lucide.CircleHelp, contentDescription = Tab.Help.title) },
            label = { Text(Tab.Help.title) },
            colors = navItemColors(),
        )
    }
}

/**
 * Shared by all three items: accent icon and label when selected, muted when not, with AccentLight
 * as the selection indicator.
 */
@Composable
private fun navItemColors() = NavigationBarItemDefaults.colors(
    selectedIconColor = GalvavexColors.Accent,
    selectedTextColor = GalvavexColors.Accent,
    indicatorColor = GalvavexColors.AccentLight,
    unselectedIconColor = GalvavexColors.TextMuted,
    unselectedTextColor = GalvavexColors.TextMuted,
)

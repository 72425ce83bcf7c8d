/*
 * Checks that MainActivity picks its first screen from the saved agent config. With no config it
 * shows the onboarding welcome and no tabs. After a config is saved, a fresh launch shows the
 * shell, its three tabs and the Help screen, reached both from the tab and from the top bar's
 * button.
 */
package fr.galvavex.edrmobile

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun firstStartShowsOnboardingThenTheShellWithItsTabsAndHelp() {
        // use closes the first scenario, so the second launch builds a new activity after the
        // config has been saved.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Welcome to GalvaVex EDR").assertExists()
            rule.onNodeWithText("Dashboard").assertDoesNotExist()
        }

        configure("http://127.0.0.1:9")
        ActivityScenario.launch(MainActivity::class.java)
        // The top bar's app name and subtitle prove that the shell, not onboarding, is showing.
        rule.onNodeWithText("GalvaVex EDR").assertExists()
        rule.onNodeWithText("Mobile threat defense").assertExists()
        for (tab in listOf("Dashboard", "Apps", "Help")) rule.onNodeWithText(tab).assertExists()

        rule.onNodeWithText("Help").performClick()
        rule.onNodeWithText("How protection works").assertExists()
        rule.onNodeWithText("Comment GalvaVex EDR Mobile vous protège").assertExists()
        // The test returns to Dashboard first, so reaching Help again proves that the top bar's
        // button opens it and not the tab.
        rule.onNodeWithText("Dashboard").performClick()
        rule.onAllNodesWithContentDescription("Help").onFirst().performClick() // the top bar's
        rule.onNodeWithText("How protection works").assertExists()
    }
}

package fr.galvavex.edrmobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun shellShowsTopBarAndTabsAndHelpTabOpensHelp() {
        rule.onNodeWithText("GalvaVex EDR").assertExists()
        rule.onNodeWithText("Mobile threat defense").assertExists()
        for (tab in listOf("Dashboard", "Apps", "Help")) rule.onNodeWithText(tab).assertExists()

        rule.onNodeWithText("Help").performClick()
        rule.onNodeWithText("How protection works").assertExists()
        rule.onNodeWithText("Comment GalvaVex EDR Mobile vous protège").assertExists()
    }
}

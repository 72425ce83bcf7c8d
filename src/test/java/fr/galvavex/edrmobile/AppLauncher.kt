package fr.galvavex.edrmobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start: Robolectric creates GalvavexApp from the manifest, then MainActivity, and this prints
 * each screen, tab by tab. Not part of `mvn test`; the README's start command runs it.
 */
@RunWith(AndroidJUnit4::class)
class AppLauncher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun settle() {
        // The screens load their data on Dispatchers.IO; give them time, then let Compose catch up.
        Thread.sleep(1500)
        rule.mainClock.advanceTimeBy(1000)
        rule.waitForIdle()
    }

    @Test
    fun start() {
        settle()
        printScreen(rule, "Dashboard")
        for (tab in listOf("Apps", "Help")) {
            rule.onNodeWithText(tab).performClick()
            settle()
            printScreen(rule, tab)
        }
    }
}

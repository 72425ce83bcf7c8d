/*
 * Launches MainActivity under Robolectric with a Compose rule after installing three apps, then
 * checks the Apps screen and its detail sheet. Rows are read back from the semantics tree in
 * display order. Clicking an app opens a sheet whose buttons start activities; the shadow
 * application records these, and the test reads them through nextStartedActivity.
 */
package fr.galvavex.edrmobile.ui

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import fr.galvavex.edrmobile.MainActivity
import fr.galvavex.edrmobile.app
import fr.galvavex.edrmobile.configure
import fr.galvavex.edrmobile.installApp
import fr.galvavex.edrmobile.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class AppListTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    @Config(qualifiers = "h900dp")
    fun rowsComeRiskiestFirstAndTheSheetUninstallsOrReports() {
        configure("http://127.0.0.1:9")
        // Three apps of rising risk: Notes asks only for the camera, Quiz for audio and fine
        // location, and Torch, a game, for SMS and call-log access.
        installApp("com.example.notes", "Notes", ApplicationInfo.CATEGORY_PRODUCTIVITY, "CAMERA")
        installApp("com.example.torch", "Torch", ApplicationInfo.CATEGORY_GAME, "READ_SMS", "SEND_SMS", "READ_CALL_LOG")
        installApp("com.example.quiz", "Quiz", ApplicationInfo.CATEGORY_GAME, "RECORD_AUDIO", "ACCESS_FINE_LOCATION")
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Apps").performClick()
        rule.waitForText("com.example.notes")

        // Only texts starting with com.example. are kept, so the row order is compared by package
        // name. Torch must come first and Notes last, and exactly one row carries the dangerous
        // verdict description.
        val order = rule.onAllNodesWithText("com.example.", substring = true).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }.filter { it.startsWith("com.example.") }
        assertEquals(listOf("com.example.torch", "com.example.quiz", "com.example.notes"), order)
        rule.onAllNodesWithContentDescription("Verdict : Dangereuse", useUnmergedTree = true).assertCountEquals(1)

        rule.onNodeWithText("Torch").performClick()
        rule.onNodeWithText("Désinstaller cette application").performClick()
        // Uninstall starts ACTION_DELETE with a package: URI for the app. The sheet must close
        // within five seconds before the next row is clicked.
        val uninstall = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE to "package:com.example.torch", uninstall.action to uninstall.dataString)
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Désinstaller cette application").fetchSemanticsNodes().isEmpty() }

        rule.onNodeWithText("Quiz").performClick()
        rule.onNodeWithText("Signaler à mon service IT").performClick()
        val report = shadowOf(app).nextStartedActivity
        // The report is a mailto URI, decoded before checking that it names both the app and its
        // package.
        val mail = Uri.decode(report.dataString)
        assertEquals(Intent.ACTION_SENDTO, report.action)
        assertTrue(mail, mail.startsWith("mailto:") && "Application signalée : Quiz" in mail && "Package : com.example.quiz" in mail)
    }
}

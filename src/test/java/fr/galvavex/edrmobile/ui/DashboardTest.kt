/*
 * Drives the main activity through Compose UI tests on Robolectric. Each test first sets up
 * configuration, installed apps and device posture, then launches through ActivityScenario and
 * waits with waitForText for the headline before checking anything else. The second test plays the
 * system's part in the VPN consent dialog by handing a result to the activity's pending
 * startActivityForResult. It then builds the service itself from the start intent the app sent, so
 * the dashboard can be seen reacting to the service running and then stopping.
 */
package fr.galvavex.edrmobile.ui

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import fr.galvavex.edrmobile.MainActivity
import fr.galvavex.edrmobile.app
import fr.galvavex.edrmobile.configure
import fr.galvavex.edrmobile.installApp
import fr.galvavex.edrmobile.vpn.GalvavexVpnService
import fr.galvavex.edrmobile.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(AndroidJUnit4::class)
class DashboardTest {
    /**
     * Created empty because each test launches its own activity through ActivityScenario, after
     * setting up state.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Sets the shadow encryption status and keyguard secure flag before launch; posture(false,
     * false) leads to the two findings asserted at the end of the first test.
     */
    private fun posture(encrypted: Boolean, screenLock: Boolean) {
        shadowOf(app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).setStorageEncryptionStatus(
            if (encrypted) DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE else DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE,
        )
        shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsKeyguardSecure(screenLock)
    }

    /**
     * Matches a value node only when a sibling carries the label, so tile("Network filter", "Off")
     * fails if "Off" appears somewhere without that caption beside it.
     */
    private fun tile(label: String, value: String) =
        rule.onNode(hasText(value) and hasAnySibling(hasText(label))).assertExists()

    @Test
    fun flaggedAppsPostureAndLicenceMakeTheHeadline() {
        configure("http://127.0.0.1:9")
        installApp("com.example.torch", "Torch", ApplicationInfo.CATEGORY_GAME, "READ_SMS", "SEND_SMS", "READ_CALL_LOG")
        installApp("com.example.quiz", "Quiz", ApplicationInfo.CATEGORY_GAME, "RECORD_AUDIO", "ACCESS_FINE_LOCATION")
        installApp("com.example.notes", "Notes", ApplicationInfo.CATEGORY_PRODUCTIVITY, "CAMERA", "READ_CALENDAR")
        posture(encrypted = false, screenLock = false)
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Menace détectée")

        // Torch (85) and Quiz (45) are flagged; Notes asks only what a productivity app needs.
        rule.onNodeWithText("2 application(s) ont été signalées", substring = true).assertExists()
        // The count sits in the same node as its label, so assertTextContains checks the number
        // without finding a separate tile.
        rule.onNodeWithText("Applis signalées").assertTextContains("2")
        tile("Apps installed", "4") // and the agent itself
        rule.onNodeWithText("License active").assertExists()
        // Off because no VPN service has been started in this test.
        tile("Network filter", "Off")

        // Clicking the posture card opens its detail view, where each failing check is listed by
        // its own text.
        rule.onNodeWithText("Posture appareil").assertTextContains("À risque").performClick()
        rule.onNodeWithText("Posture de l'appareil").assertExists()
        rule.onNodeWithText("Storage is not encrypted").assertExists()
        rule.onNodeWithText("No secure screen lock").assertExists()
    }

    @Test
    fun theFirewallActionAsksConsentThenStartsTheFilterWhichTheDashboardReports() {
        configure("http://127.0.0.1:9")
        installApp("com.example.notes", "Notes", ApplicationInfo.CATEGORY_PRODUCTIVITY, "CAMERA")
        posture(encrypted = true, screenLock = true)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Encryption and screen lock are on and the only app is a productivity one, so the
        // headline asks for the firewall action.
        rule.waitForText("Action requise")
        // Taps the action, checks the explanation, confirms, then answers the activity's recorded
        // startActivityForResult as the system dialog would; waitForIdle lets the UI react before
        // the caller asserts.
        fun answerConsent(result: Int) {
            rule.onNodeWithText("Activer le pare-feu").performClick()
            rule.onNodeWithText("Le pare-feu réseau utilise un VPN local", substring = true).assertExists()
            rule.onNodeWithText("Continuer").performClick()
            scenario.onActivity {
                // nextStartedActivityForResult pops the recorded request, so each call consumes
                // one consent request.
                val asked = shadowOf(it).nextStartedActivityForResult
                shadowOf(it).receiveResult(asked.intent, result, null)
            }
            rule.waitForIdle()
        }

        answerConsent(Activity.RESULT_CANCELED)
        rule.onNodeWithText("Autorisation VPN refusée : le pare-feu reste désactivé.").assertExists()
        // Refusal must not start the VPN service, so nothing is queued.
        assertNull(shadowOf(app).nextStartedService)

        answerConsent(Activity.RESULT_OK)
        ShadowVpnService.setPrepareResult(null) // the system now holds the consent
        val start = shadowOf(app).nextStartedService
        // Comparing a pair checks both the target class and the action in one assertion.
        assertEquals(GalvavexVpnService::class.java.name to GalvavexVpnService.ACTION_START, start.component?.className to start.action)

        // What the system does with the intent: the service runs, and the dashboard says so.
        val service = Robolectric.buildService(GalvavexVpnService::class.java, start).create().startCommand(0, 1)
        // Starting the service turns the headline to protected and the filter tile to Active.
        rule.waitForText("Vous êtes protégé")
        tile("Network filter", "Active")
        // performScrollTo is needed because the contact action lies below the visible area.
        rule.onNodeWithText("Joindre le service informatique").performScrollTo().performClick()
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mail text is encoded in the mailto URI, so it is decoded before searching for the
        // firewall line.
        assertTrue(Uri.decode(mail.dataString).contains("Pare-feu réseau : actif"))

        // Stopped from its notification, then enabled again: consent given, no question asked.
        service.withIntent(Intent(GalvavexVpnService.ACTION_STOP)).startCommand(0, 2)
        rule.waitForText("Activer le pare-feu")
        rule.onNodeWithText("Activer le pare-feu").performScrollTo().performClick()
        // No consent explanation this time, because prepare now returns null as set above.
        rule.onNodeWithText("Continuer").assertDoesNotExist()
        assertEquals(GalvavexVpnService.ACTION_START, shadowOf(app).nextStartedService.action)
        // Destroys the hand-built service so it does not outlive the test.
        service.destroy()
    }
}

/*
 * Walks the onboarding wizard against a local SocServer on a free port: server URL, reachability
 * probe, licence key check, licence request and MDM zero-touch setup. Tests reach the activation
 * step through toActivation, then check both the screen and AgentConfig.load. That load stays null
 * until activation succeeds. The last test supplies managed restrictions and hosts
 * OnboardingScreen alone in a bare ComponentActivity, to show the wizard can finish with no input.
 */
package fr.galvavex.edrmobile.ui

import android.content.Context
import android.content.RestrictionsManager
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import fr.galvavex.edrmobile.GalvavexApp
import fr.galvavex.edrmobile.MainActivity
import fr.galvavex.edrmobile.app
import fr.galvavex.edrmobile.core.AgentConfig
import fr.galvavex.edrmobile.ui.screens.onboarding.OnboardingScreen
import fr.galvavex.edrmobile.waitForText
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.soc.SocServer

@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Started at construction so soc.url() works in every test; port 0 lets the system pick a free
     * port, and stopSoc closes it after each test.
     */
    private val soc = SocServer(0, null).apply { start() }

    @After
    fun stopSoc() = soc.stop()

    /**
     * performTextReplacement replaces rather than appends, so retyping License key drops the
     * earlier value.
     */
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextReplacement(text)
    private fun tap(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()

    /**
     * Returns the scenario once past the URL step; the live server lets the probe pass on the
     * first Continue.
     */
    private fun toActivation() = ActivityScenario.launch(MainActivity::class.java).also {
        type("Server URL", soc.url())
        tap("Continue")
        rule.waitForText("Activate protection")
    }

    @Test
    fun serverUrlIsRequiredAndAFailedProbeLetsTheSecondTapGoOn() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Welcome to GalvaVex EDR").assertExists()
        tap("Continue")
        rule.onNodeWithText("Please enter the server URL").assertExists()

        // Binds and closes a socket to get a port nothing listens on, so the probe fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        type("Server URL", "http://127.0.0.1:$closedPort")
        tap("Continue")
        rule.waitForText("Server unreachable", substring = true)
        // A failed probe keeps the wizard on the welcome step with a warning; a second Continue
        // goes on regardless.
        rule.onNodeWithText("Welcome to GalvaVex EDR").assertExists()
        tap("Continue")
        rule.onNodeWithText("Activate protection").assertExists()
    }

    @Test
    fun aPrefixedKeyActivatesSavesTheConfigAndOpensTheShell() {
        toActivation()
        type("License key", "abc_123")
        tap("Activate")
        // abc_123 has neither accepted prefix, so it is rejected before anything is saved.
        rule.onNodeWithText("Invalid license key (must start with edr_ or edrt_)").assertExists()
        assertNull(AgentConfig.load(GalvavexApp.dataDir))

        type("License key", "edrt_42")
        tap("Activate")
        rule.waitForText("Activation complete")
        // !! fails the test at once if activation wrote no config.
        val saved = AgentConfig.load(GalvavexApp.dataDir)!!
        assertEquals(soc.url() to "edrt_42", saved.server_url to saved.api_key)
        tap("Open GalvaVex EDR")
        rule.onNodeWithText("Mobile threat defense").assertExists()
    }

    @Test
    fun aLicenseRequestChecksTheEmailThenShowsTheSocRefusal() {
        toActivation()
        type("Work email", "jane.acme.example")
        type("Company", "Acme")
        tap("Request a license")
        // An address without @ is rejected locally, before any request.
        rule.onNodeWithText("Please enter a valid email address").assertExists()

        type("Work email", "jane@acme.example")
        tap("Request a license")
        rule.waitForText("This SOC stand-in never grants a licence", substring = true)
        rule.onNodeWithText("Activate protection").assertExists()
        // The refusal leaves the wizard on activation and saves nothing.
        assertNull(AgentConfig.load(GalvavexApp.dataDir))
    }

    @Test
    fun mdmZeroTouchEndsTheWizardWithNoInput() {
        // skip_onboarding with a URL and key supplies everything the wizard would ask for.
        val restrictions = Bundle().apply {
            putBoolean("skip_onboarding", true)
            putString("server_url", soc.url())
            putString("api_key", "edr_from_mdm")
        }
        shadowOf(app.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager)
            .setApplicationRestrictions(restrictions)
        // A bare activity to host the screen (no manifest merger adds it).
        shadowOf(app.packageManager).addOrUpdateActivity(
            ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName },
        )
        // Hosting the screen directly keeps MainActivity out of the test; onFinished is a no-op
        // because only the saved config is checked.
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { OnboardingScreen(onFinished = {}) }
        }
        rule.waitForText("Activation complete")
        // ?. turns a missing config into an assertion mismatch rather than an exception.
        assertEquals("edr_from_mdm", AgentConfig.load(GalvavexApp.dataDir)?.api_key)
    }
}

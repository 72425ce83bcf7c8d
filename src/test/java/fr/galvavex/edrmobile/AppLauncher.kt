package fr.galvavex.edrmobile

import android.app.Activity
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import fr.galvavex.edrmobile.vpn.GalvavexVpnService
import fr.galvavex.edrmobile.vpn.LocalResolver
import fr.galvavex.edrmobile.vpn.UpstreamDnsForwarder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.soc.SocServer

/**
 * The start: Robolectric creates GalvavexApp from the manifest, then MainActivity; this walks
 * onboarding against the SOC (at -Dsoc.url, else the stand-in started here), turns the network
 * filter on from the Dashboard (its DNS forwarded to a resolver on 127.0.0.1), then opens Apps and
 * Help, printing each screen. Not part of `mvn test`; the README's start command runs it.
 */
@RunWith(AndroidJUnit4::class)
class AppLauncher {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun settle() {
        // The screens load their data on Dispatchers.IO; let them start, give them time, then let
        // Compose catch up.
        rule.waitForIdle()
        // Real time passes here because the IO work runs on real threads that mainClock does not
        // drive; advancing the clock afterwards lets pending animations finish.
        Thread.sleep(1500)
        rule.mainClock.advanceTimeBy(1000)
        rule.waitForIdle()
    }

    private fun tap(label: String) {
        // Scrolled first because the onboarding column scrolls, and a button below the fold would
        // fail to click.
        rule.onNodeWithText(label).performScrollTo().performClick()
        settle()
    }

    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextReplacement(text)

    @Test
    fun start() {
        val standIn = if (System.getProperty("soc.url").isNullOrBlank()) SocServer(0, null).apply { start() } else null
        val socUrl = standIn?.url() ?: System.getProperty("soc.url")
        val resolver = LocalResolver()
        // commit() writes synchronously, so the upstream DNS is stored before the activity and the
        // filter read it.
        app.getSharedPreferences(UpstreamDnsForwarder.SETTINGS, Context.MODE_PRIVATE).edit()
            .putString(UpstreamDnsForwarder.KEY_UPSTREAM_DNS, "127.0.0.1:${resolver.port}").commit()
        try {
            val main = ActivityScenario.launch(MainActivity::class.java)
            settle()
            printScreen(rule, "Onboarding: welcome")
            type("Server URL", socUrl)
            tap("Continue")
            printScreen(rule, "Onboarding: activation ($socUrl)")
            type("License key", "edr_launcher_key")
            tap("Activate")
            printScreen(rule, "Onboarding: done")
            tap("Open GalvaVex EDR")
            printScreen(rule, "Dashboard")

            // The network filter: our rationale, then the system's VPN consent, which the user grants.
            tap("Activer le pare-feu")
            printScreen(rule, "Dashboard: enabling the network filter")
            rule.onNodeWithText("Continuer").performClick()
            main.onActivity {
                val consent = shadowOf(it).nextStartedActivityForResult
                // With a null prepare result, VpnService.prepare reports consent as already given
                // when the dashboard handles the result.
                ShadowVpnService.setPrepareResult(null)
                shadowOf(it).receiveResult(consent.intent, Activity.RESULT_OK, null)
            }
            // The system runs the service the dashboard started.
            val filter = Robolectric.buildService(GalvavexVpnService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            settle()
            printScreen(rule, "Dashboard (network filter on)")
            for (tab in listOf("Apps", "Help")) {
                rule.onNodeWithText(tab).performClick()
                settle()
                printScreen(rule, tab)
            }
            // Destroyed inside the try, so the filter stops before the resolver it forwards to is
            // closed.
            filter.destroy()
        } finally {
            resolver.close()
            standIn?.stop()
        }
    }
}

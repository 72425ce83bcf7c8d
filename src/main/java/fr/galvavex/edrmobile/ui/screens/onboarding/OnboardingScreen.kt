/*
 * Renders the onboarding wizard as one scrolling column whose body is picked by the view model's
 * current step, with any error text drawn under the active step. Each step reads the current state
 * snapshot and passes user input and taps to view-model methods by reference, so every transition
 * and check lives in the view model. The composables here only decide which controls show and gate
 * buttons on the busy flag and the probe state.
 */
package fr.galvavex.edrmobile.ui.screens.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import fr.galvavex.edrmobile.ui.theme.GalvavexColors

/**
 * The onboarding wizard (Welcome → Activation → Done) drawn from [OnboardingViewModel]'s state.
 * [onFinished] is called by Done's button: the caller then shows the app.
 */
@Composable
fun OnboardingScreen(
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
    vm: OnboardingViewModel = viewModel(),
) {
    // collectAsState recomposes the screen each time the view model publishes a new state copy, so
    // every field read below is current.
    val state by vm.state.collectAsState()
    // systemBarsPadding keeps the wizard clear of the system bars, and verticalScroll keeps the
    // longer steps reachable on short screens.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(GalvavexColors.BgBody)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        when (state.step) {
            Step.Welcome -> WelcomeStep(state, vm)
            Step.Activation -> ActivationStep(state, vm)
            Step.Done -> DoneStep(state, onFinished, vm::dismissDone)
        }
        // The error is drawn after the step's own content, so it appears whatever the step, Done
        // included.
        state.error?.let { Text(it, color = GalvavexColors.Danger) }
    }
}

@Composable
private fun WelcomeStep(state: OnboardingState, vm: OnboardingViewModel) {
    Title("Welcome to GalvaVex EDR")
    Body("Enter the address of your company's SOC server to protect this device.")
    Field(state.serverUrl, vm::onServerUrlChanged, "Server URL")
    // Binding the probe to a val lets the Failed branch read its message through a smart cast.
    when (val probe = state.serverProbe) {
        ServerProbe.Idle -> Unit
        ServerProbe.Checking -> CircularProgressIndicator(Modifier.size(24.dp))
        // goToActivation goes on at the next tap once the probe has failed.
        is ServerProbe.Failed -> Text(
            "Server unreachable: ${probe.message}. Check the address, or tap Continue to go on anyway.",
            color = GalvavexColors.Danger,
        )
    }
    // Continue is disabled only while a probe is running, so a second probe cannot start over the
    // first; after a failure it is enabled again, which is how the user goes on anyway.
    Button(
        onClick = vm::goToActivation,
        enabled = state.serverProbe != ServerProbe.Checking,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Continue") }
    // The posture line shows only once a report is in the state; a risky verdict with score 40
    // reads "Device check: risky (risk 40/100)".
    state.postureReport?.let {
        Body("Device check: ${it.verdict} (risk ${it.risk_score}/100)")
    }
}

@Composable
private fun ActivationStep(state: OnboardingState, vm: OnboardingViewModel) {
    Title("Activate protection")
    Body("Server: ${state.serverUrl}")
    Field(state.licenseKey, vm::onLicenseKeyChanged, "License key")
    // Activate and Request a license share the busy flag, so neither can start while a request
    // from the other is still running.
    Button(onClick = vm::activatePaid, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
        Text("Activate")
    }
    HorizontalDivider()
    Body("No license key yet? Ask the SOC for one:")
    Field(state.requestEmail, vm::onRequestEmailChanged, "Work email")
    Field(state.requestCompany, vm::onRequestCompanyChanged, "Company")
    OutlinedButton(onClick = vm::requestLicense, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
        Text("Request a license")
    }
    if (state.busy) CircularProgressIndicator(Modifier.size(24.dp))
    // Back is gated on busy too, so the step cannot change under a running request.
    TextButton(onClick = vm::goBackToWelcome, enabled = !state.busy) { Text("Back") }
}

@Composable
private fun DoneStep(state: OnboardingState, onFinished: () -> Unit, onBackToSetup: () -> Unit) {
    // Only LicenseRequested keeps the user in setup; every other value, null included, falls to
    // the else branch and leads into the app.
    when (val kind = state.activationKind) {
        is ActivationKind.LicenseRequested -> {
            Title("License requested")
            Body("Your license key is on its way to ${kind.emailSentTo}. Enter it at the next start of the app.")
            // This callback is dismissDone, passed in by OnboardingScreen, so the button hands
            // control back to the view model instead of leaving the wizard.
            Button(onClick = onBackToSetup, modifier = Modifier.fillMaxWidth()) { Text("Back to setup") }
        }
        // Paid, and zero-touch from the MDM config.
        else -> {
            Title("Activation complete")
            Body("This device now reports to your company's SOC (${state.serverUrl}).")
            Button(onClick = onFinished, modifier = Modifier.fillMaxWidth()) { Text("Open GalvaVex EDR") }
        }
    }
}

@Composable
private fun Title(text: String) =
    Text(text, style = MaterialTheme.typography.headlineSmall, color = GalvavexColors.TextPrimary)

@Composable
private fun Body(text: String) =
    Text(text, style = MaterialTheme.typography.bodyLarge, color = GalvavexColors.TextSecondary)

/**
 * The field is controlled: it shows only the value from state, so each keystroke must come back
 * through the view model's state before it appears.
 */
@Composable
private fun Field(value: String, onValueChange: (String) -> Unit, label: String) = OutlinedTextField(
    value = value,
    onValueChange = onValueChange,
    label = { Text(label) },
    singleLine = true,
    modifier = Modifier.fillMaxWidth(),
)

package fr.galvavex.edrmobile.ui.screens.onboarding

import android.app.Application
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.galvavex.edrmobile.GalvavexApp
import fr.galvavex.edrmobile.core.AgentConfig
import fr.galvavex.edrmobile.core.AgentFlags
import fr.galvavex.edrmobile.core.AndroidPostureProbes
import fr.galvavex.edrmobile.core.RustCore
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Headless state for the onboarding wizard. Keeps the inputs across the
 * steps so the user can back-step without losing them.
 */
class OnboardingViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(OnboardingState())
    val state: StateFlow<OnboardingState> = _state.asStateFlow()

    init {
        // MDM zero-touch: when the managed config allows skipping onboarding
        // and carries both `server_url` and `api_key`, persist directly and
        // jump straight to DONE. See `tryZeroTouchOnboarding()`.
        // Otherwise the managed config only pre-fills the form, and a posture
        // report is computed for display.
        viewModelScope.launch {
            // Zero-touch runs first and, on success, has already set the step to Done, so the
            // pre-fill and posture report below are skipped entirely.
            if (withContext(Dispatchers.IO) { tryZeroTouchOnboarding() }) {
                return@launch
            }
            val mdmConfig = withContext(Dispatchers.IO) {
                runCatching { AgentConfig.readMdmConfig(getApplication()) }.getOrNull()
            }
            if (mdmConfig != null) {
                // MDM values replace the form fields only when non-blank; a null or blank value
                // keeps whatever the state already holds.
                _state.value = _state.value.copy(
                    serverUrl = mdmConfig.server_url?.takeIf { it.isNotBlank() }
                        ?: _state.value.serverUrl,
                    requestCompany = mdmConfig.tenant_hint?.takeIf { it.isNotBlank() }
                        ?: _state.value.requestCompany,
                )
            }

            val report = withContext(Dispatchers.IO) {
                runCatching {
                    RustCore.evaluatePosture(AndroidPostureProbes.collect(getApplication()))
                }.getOrNull()
            }
            // A failing probe collection or evaluation leaves postureReport null rather than
            // aborting onboarding.
            _state.value = _state.value.copy(postureReport = report)
        }
    }

    /**
     * True iff the MDM config holds everything needed to bootstrap
     * unattended. When yes, saves the agent config directly and jumps the
     * wizard to DONE without any UI. False = fall back to normal Welcome flow.
     */
    private fun tryZeroTouchOnboarding(): Boolean {
        // Any of these early returns means the normal wizard is shown instead of skipping it.
        val mdm = AgentConfig.readMdmConfig(getApplication()) ?: return false
        if (!mdm.skip_onboarding) return false
        // Only null is rejected here; a blank server_url or api_key still passes and gets saved as
        // is.
        val serverUrl = mdm.server_url ?: return false
        val key = mdm.api_key ?: return false
        return runCatching {
            val cfg = AgentConfig(
                server_url = serverUrl,
                api_key = key,
                // MDM-provided pubkeys win if set; otherwise the defaults
                // shipped with the app are used.
                pubkeys = mdm.feed_pubkeys ?: AgentConfig.defaultDevPubkeys(),
                flags = mdm.flags ?: AgentFlags(),
            )
            // The state moves to Done only after save returns, so a failed save leaves the step
            // unchanged and this function returns false.
            AgentConfig.save(GalvavexApp.dataDir, cfg)
            _state.value = _state.value.copy(
                step = Step.Done,
                serverUrl = serverUrl,
                activationKind = ActivationKind.Paid,
            )
        }.isSuccess
    }

    /** Update the server URL as the user types. Clears any previous probe and error. */
    fun onServerUrlChanged(s: String) {
        // Resetting the probe to Idle makes an edited URL get probed again on the next
        // goToActivation call, instead of reusing an earlier failure.
        _state.value = _state.value.copy(
            serverUrl = s,
            error = null,
            serverProbe = ServerProbe.Idle,
        )
    }

    fun onLicenseKeyChanged(s: String) { _state.value = _state.value.copy(licenseKey = s, error = null) }

    fun onRequestEmailChanged(s: String) { _state.value = _state.value.copy(requestEmail = s, error = null) }

    fun onRequestCompanyChanged(s: String) { _state.value = _state.value.copy(requestCompany = s, error = null) }

    /**
     * Probe the user-supplied server URL with a HEAD request (5s timeouts)
     * before moving on to the Activation step. Failures are shown on the
     * probe state; the user can re-type if they made a typo.
     */
    fun goToActivation() {
        val url = _state.value.serverUrl.trim()
        if (url.isBlank()) {
            _state.value = _state.value.copy(error = "Please enter the server URL")
            return
        }
        // Already probed once + failed → user can still go forward.
        // Otherwise we run the probe first.
        if (_state.value.serverProbe is ServerProbe.Failed) {
            _state.value = _state.value.copy(step = Step.Activation, error = null)
            return
        }
        // The state is set to Checking before the coroutine starts, so the UI sees it right away.
        _state.value = _state.value.copy(error = null, serverProbe = ServerProbe.Checking)
        viewModelScope.launch {
            val result = probeServer(url)
            if (result.isSuccess) {
                _state.value = _state.value.copy(
                    step = Step.Activation,
                    error = null,
                    serverProbe = ServerProbe.Idle,
                )
            } else {
                _state.value = _state.value.copy(
                    serverProbe = ServerProbe.Failed(result.exceptionOrNull()?.message ?: "unreachable"),
                )
            }
        }
    }

    private suspend fun probeServer(rawUrl: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching<Unit> {
            val url = URL(rawUrl)
            // URL also accepts schemes such as file: or ftp:, so they are rejected before any
            // connection is opened.
            if (url.protocol !in listOf("http", "https")) {
                throw IllegalArgumentException("URL must start with http:// or https://")
            }
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000
                readTimeout = 5_000
                requestMethod = "HEAD"
                setRequestProperty(
                    "User-Agent",
                    "GalvaVex-EDR-Mobile/${AGENT_VERSION} (android; onboarding-probe)",
                )
            }
            try {
                conn.connect()
                // Any HTTP response counts as reachable; only transport
                // failures make the probe fail.
                conn.responseCode
            } finally {
                // Runs on success and failure alike, so the connection is always released.
                conn.disconnect()
            }
        }
    }

    /**
     * Validate the paid-tier license key (must start with `edr_` or
     * `edrt_`), save the agent config with the default pubkeys and
     * advance to DONE.
     */
    fun activatePaid() {
        val key = _state.value.licenseKey.trim()
        if (key.isEmpty()) {
            _state.value = _state.value.copy(error = "License key is required")
            return
        }
        // Only the prefix is checked locally; the key itself is not verified against the server
        // before it is saved.
        if (!key.startsWith("edr_") && !key.startsWith("edrt_")) {
            _state.value = _state.value.copy(
                error = "Invalid license key (must start with edr_ or edrt_)",
            )
            return
        }
        // busy is cleared on both the success and the failure branch.
        _state.value = _state.value.copy(busy = true, error = null)
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    val cfg = AgentConfig(
                        server_url = _state.value.serverUrl.trim(),
                        api_key = key,
                        pubkeys = AgentConfig.defaultDevPubkeys(),
                    )
                    AgentConfig.save(GalvavexApp.dataDir, cfg)
                }.onSuccess {
                    // Writing _state.value from the IO dispatcher is allowed because
                    // MutableStateFlow is thread-safe.
                    _state.value = _state.value.copy(
                        step = Step.Done,
                        busy = false,
                        error = null,
                        activationKind = ActivationKind.Paid,
                    )
                }.onFailure { err ->
                    _state.value = _state.value.copy(
                        busy = false,
                        error = humanizePaidError(err),
                    )
                }
            }
        }
    }

    /**
     * POST `/api/edr/agents/request_license` with the device info and the
     * recipient email.
     *
     * Outcomes map to [ActivationKind.LicenseRequested] / a friendly
     * error string keyed off the backend's `error` field.
     */
    fun requestLicense() {
        val email = _state.value.requestEmail.trim()
        val company = _state.value.requestCompany.trim()
        if (email.isEmpty() || !email.contains("@")) {
            _state.value = _state.value.copy(error = "Please enter a valid email address")
            return
        }
        if (company.isEmpty()) {
            _state.value = _state.value.copy(error = "Please enter your company name")
            return
        }
        // The server URL is not re-validated here; postRequestLicense rejects non-http(s) schemes
        // itself.
        _state.value = _state.value.copy(busy = true, error = null)
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                postRequestLicense(_state.value.serverUrl.trim(), email, company)
            }.onSuccess { resp ->
                _state.value = _state.value.copy(
                    step = Step.Done,
                    busy = false,
                    error = null,
                    activationKind = ActivationKind.LicenseRequested(
                        emailSentTo = resp.email_sent_to ?: email,
                    ),
                )
            }.onFailure { err ->
                _state.value = _state.value.copy(
                    busy = false,
                    error = humanizeRequestLicenseError(err),
                )
            }
        }
    }

    /**
     * Hand-rolled POST over `HttpURLConnection`. Returns the parsed 2xx
     * body or a [RequestLicenseError] tagged with the backend's `error`
     * field so the UI can render a friendly message per outcome.
     */
    private fun postRequestLicense(
        serverUrl: String,
        email: String,
        companyName: String,
    ): Result<RequestLicenseResponse> = runCatching {
        val base = serverUrl.trimEnd('/')
        val url = URL("$base/api/edr/agents/request_license")
        if (url.protocol !in listOf("http", "https")) {
            throw IllegalArgumentException("URL must start with http:// or https://")
        }
        val body = jsonOf(
            "email" to email,
            "company_name" to companyName,
            "platform" to "android",
            "system_uuid" to systemUuid(),
            "agent_version" to AGENT_VERSION,
            "hostname" to Build.MODEL,
        )
        // Longer timeouts than the HEAD probe, since this call waits for the server to act on the
        // request.
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 12_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty(
                "User-Agent",
                "GalvaVex-EDR-Mobile/${AGENT_VERSION} (android; request-license)",
            )
        }
        try {
            // Writing the body before reading responseCode is required; once the response code is
            // read, the request can no longer be written to.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // HttpURLConnection throws from inputStream on error statuses, so the stream is picked
            // by status code; either one may be null, giving an empty string.
            val respText = if (code in 200..299) {
                conn.inputStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            } else {
                // Error body may be JSON — read the error stream so we
                // can surface the backend's structured message to the user.
                conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            }
            if (code in 200..299) {
                // This return exits only the runCatching block; the finally clause still
                // disconnects.
                return@runCatching jsonCodec.decodeFromString(
                    RequestLicenseResponse.serializer(), respText,
                )
            }
            // 404 here means the server hasn't deployed the endpoint.
            if (code == 404) {
                // Mapped to a dedicated code so the UI can show a specific message instead of a
                // bare status.
                throw RequestLicenseError(
                    code = "endpoint_not_deployed", serverMessage = null,
                )
            }
            // Only these statuses carry a structured error body.
            if (code != 422 && code != 429 && code != 502) {
                // Any other non-2xx status becomes "http_<code>", e.g. "http_500", without trying
                // to parse the body.
                throw RequestLicenseError(code = "http_$code", serverMessage = null)
            }
            // An unparseable body is not an error of its own; the code falls back to "http_<code>"
            // and no server message.
            val err = runCatching {
                jsonCodec.decodeFromString(RequestLicenseErrorBody.serializer(), respText)
            }.getOrNull()
            throw RequestLicenseError(
                code = err?.error ?: "http_$code",
                serverMessage = err?.message,
            )
        } finally {
            conn.disconnect()
        }
    }

    /** Tiny JSON object builder for string values. */
    private fun jsonOf(vararg pairs: Pair<String, String>): String {
        // associate keeps the last value if a key appears twice; every value is encoded as a JSON
        // string.
        return JsonObject(pairs.associate { (k, v) -> k to JsonPrimitive(v) }).toString()
    }

    /**
     * ANDROID_ID can be null, and the literal "unknown" is sent in that case.
     */
    private fun systemUuid(): String = Settings.Secure
        .getString(getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID)
        ?: "unknown"

    /** Map [RequestLicenseError] onto a UI-friendly string (inline banner). */
    private fun humanizeRequestLicenseError(e: Throwable): String {
        // Any other throwable comes from transport or JSON parsing, not from a status the server
        // chose.
        if (e is RequestLicenseError) {
            return when (e.code) {
                "endpoint_not_deployed" ->
                    "License request isn't available yet on this SOC server. " +
                        "Contact support@vendor.example to request access."
                "rate_limited" ->
                    e.serverMessage
                        ?: "Too many requests from this address recently. Try again in a few hours."
                "domain_blocked" ->
                    e.serverMessage
                        ?: "Public-mailbox or disposable-email domains aren't accepted. Use your professional address."
                "invalid_email" ->
                    e.serverMessage
                        ?: "The email address looks invalid. Double-check and retry."
                "email_delivery_failed" ->
                    e.serverMessage
                        ?: "License generated but the email failed to send. Contact support@vendor.example."
                else ->
                    e.serverMessage ?: "License request failed (${e.code})."
            }
        }
        // Covers exceptions that are not RequestLicenseError, for example timeouts or a malformed
        // URL.
        return "Couldn't reach the SOC: ${e.message ?: "unknown error"}"
    }

    /** Reset the wizard to the Welcome step. */
    fun dismissDone() {
        // Keeps any existing error, unlike goBackToWelcome, which clears it.
        _state.value = _state.value.copy(step = Step.Welcome)
    }

    /** Step back from Done to Welcome — for reset/demo flows. */
    fun goBackToWelcome() {
        _state.value = _state.value.copy(step = Step.Welcome, error = null)
    }

    /** Humanise paid-flow errors. */
    @Suppress("TooGenericExceptionCaught")
    private fun humanizePaidError(e: Throwable): String {
        // Matching is case-insensitive on the exception message, since storage failures surface
        // only as message text.
        val lower = (e.message ?: "").lowercase()
        return when {
            // Both the readable phrase and the errno name are checked, because the message wording
            // varies.
            lower.contains("permission denied") || lower.contains("eacces") ->
                "Couldn't save your license — the app's storage isn't writable. " +
                    "Reinstall or contact support."
            lower.contains("no space") || lower.contains("enospc") ->
                "Not enough storage to save your license. Free a few MB and try again."
            else -> "Couldn't save activation: ${e.message ?: "unknown error"}"
        }
    }

    @Suppress("TooGenericExceptionCaught", "unused")
    @Deprecated("Use requestLicense() — trial flow is abandoned. SOC.md §2.4")
    private fun humanizeTrialError(e: Throwable): String {
        val msg = e.message ?: ""
        val lower = msg.lowercase()
        return when {
            lower.contains("trial already started") ->
                "A trial is already active on this device. Tap Continue from the home screen to view it."
            lower.contains("system_uuid is empty") ->
                "Couldn't read this device's identifier. If you've revoked the device ID permission, " +
                    "restore it in Settings → Apps."
            lower.contains("permission denied") || lower.contains("eacces") ->
                "Couldn't write the trial token — the app's storage isn't writable. " +
                    "Reinstall or contact support."
            lower.contains("no space") || lower.contains("enospc") ->
                "Not enough storage to save the trial token. Free a few MB and try again."
            else -> "Couldn't start trial: ${e.message ?: "unknown error"}"
        }
    }

    companion object {
        // jsonCodec is used by postRequestLicense to parse the backend's
        // 2xx / error bodies. ignoreUnknownKeys tolerates extra fields
        // in the responses.
        private val jsonCodec = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        const val AGENT_VERSION = "0.1.0"
    }
}

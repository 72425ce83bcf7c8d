/*
 * Wraps a native library behind typed Kotlin calls that exchange JSON. Most public methods follow
 * one path: encode a typed request with the shared `json` instance, pass the string to a private
 * `external` function, then decode the string it returns into a result type. Many methods first
 * try to decode the success type and, if that fails, reread the same reply as a `NativeError` and
 * throw `RustCoreError`, prefixed with the method name. The signed-feed methods build their
 * payload by hand so the feed text is embedded as raw JSON. The native library must be loaded
 * before any `external` call, which the object's initializer does.
 */
package fr.galvavex.edrmobile.core

import kotlinx.serialization.json.Json

/**
 * Wrapper Kotlin autour du binding JNI. On garde le contrat
 * "JSON-in / JSON-out" pour transporter les structures complexes
 * (manifest, posture, inventaire).
 */
object RustCore {
    /**
     * Runs on first access to the object, before any public method can reach an `external`
     * function. If loading fails, the object cannot be initialized and no method of it is usable.
     */
    init {
        System.loadLibrary("sylinkcore")
    }

    /**
     * Shared by every encode and decode below. `ignoreUnknownKeys` lets replies carry fields the
     * Kotlin types don't declare. `coerceInputValues` replaces a null or unknown enum value with
     * the property's default where one exists.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    // ───────── Version ─────────
    private external fun versionNative(): String

    /**
     * Has no error fallback: a reply that doesn't match `VersionInfo` surfaces as a serialization
     * exception, not as `RustCoreError`.
     */
    fun version(): VersionInfo = json.decodeFromString(VersionInfo.serializer(), versionNative())

    // ───────── Analyse d'application ─────────
    private external fun analyzeAppNative(metadataJson: String): String

    fun analyzeApp(metadata: AppMetadata): ReputationReport {
        // Same JSON round trip as `version`, with no `NativeError` fallback, so decode failures
        // propagate unchanged.
        val raw = analyzeAppNative(json.encodeToString(AppMetadata.serializer(), metadata))
        return json.decodeFromString(ReputationReport.serializer(), raw)
    }

    // ───────── Licence ─────────
    private external fun licenseReadStatusNative(reqJson: String): String
    private external fun licenseStartTrialNative(reqJson: String): String

    fun readLicenseStatus(dataDir: String, systemUuid: String): LicenseStatus {
        // Both arguments travel in a single JSON request object. The reply is decoded straight
        // into `LicenseStatus`.
        val req = json.encodeToString(ReadStatusRequest.serializer(), ReadStatusRequest(dataDir, systemUuid))
        return json.decodeFromString(LicenseStatus.serializer(), licenseReadStatusNative(req))
    }

    /**
     * Démarre un trial. Lance [RustCoreError] si le core renvoie une
     * erreur au lieu d'un résultat.
     */
    fun startTrial(
        dataDir: String,
        systemUuid: String,
        agentVersion: String,
        durationDays: Long? = null,
    ): TrialResult {
        // A null `durationDays` is passed through to the request unchanged.
        val req = json.encodeToString(
            StartTrialRequest.serializer(),
            StartTrialRequest(dataDir, systemUuid, agentVersion, durationDays),
        )
        val raw = licenseStartTrialNative(req)
        // The success type is tried first, and any exception sends the same `raw` string to the
        // `NativeError` decode. For example, if `raw` is `{"error":"x"}` and `TrialResult` rejects
        // it, the caller gets `RustCoreError("startTrial: x")`. If the error decode also fails,
        // that serialization exception propagates instead.
        return try {
            json.decodeFromString(TrialResult.serializer(), raw)
        } catch (_: Exception) {
            val err = json.decodeFromString(NativeError.serializer(), raw)
            throw RustCoreError("startTrial: ${err.error}")
        }
    }

    // ───────── Network ─────────
    private external fun networkSetBlocklistNative(rulesJson: String): String
    private external fun networkSetBlocklistSignedNative(reqJson: String): String
    private external fun networkClassifyDomainNative(domain: String): String
    private external fun networkClassifyPacketNative(packet: ByteArray): String

    /**
     * Remplace la liste bloquée.
     * Retourne le nombre de règles chargées.
     */
    fun setBlocklist(rules: List<BlocklistRule>): Int {
        // Only the `loaded` count is taken from the reply. Errors follow the same two-step decode
        // as `startTrial`.
        val payload = json.encodeToString(BlocklistUpdate.serializer(), BlocklistUpdate(rules))
        val raw = networkSetBlocklistNative(payload)
        return try {
            json.decodeFromString(SetBlocklistResp.serializer(), raw).loaded
        } catch (_: Exception) {
            val err = json.decodeFromString(NativeError.serializer(), raw)
            throw RustCoreError("setBlocklist: ${err.error}")
        }
    }

    /**
     * Applique un feed signé via le core Rust.
     *
     * `feedJson` = JSON tel que publié (opaque côté Kotlin).
     * `pubkeys` = liste des clés trustées.
     *
     * Lance [RustCoreError] si le feed est rejeté.
     */
    fun setBlocklistSigned(
        feedJson: String,
        pubkeys: List<PubKeyEntry>,
        trust: String = "permissive",
    ): SetBlocklistSignedResult {
        // `ListSerializer` turns the keys into a JSON array, so an empty list becomes `[]`.
        val pubkeysJson = json.encodeToString(
            kotlinx.serialization.builtins.ListSerializer(PubKeyEntry.serializer()),
            pubkeys,
        )
        // On compose le payload à la main pour insérer le `feed` JSON
        // brut sans double-encoding (il est déjà du JSON sérialisé).
        val payload = buildString {
            // `feedJson` is appended verbatim, so it must already be one complete JSON value.
            // Otherwise the whole payload stops being valid JSON.
            append("{\"feed\":").append(feedJson)
            append(",\"pubkeys\":").append(pubkeysJson)
            // Unlike `feedJson`, `trust` is a plain Kotlin string, so it goes through `jsonString`
            // to get quotes and escapes. The default `permissive` becomes `"permissive"`.
            append(",\"trust\":").append(jsonString(trust))
            append('}')
        }
        // The reply is decoded with the shared pattern: success type first, then `NativeError`
        // turned into `RustCoreError`.
        val raw = networkSetBlocklistSignedNative(payload)
        return try {
            json.decodeFromString(SetBlocklistSignedResult.serializer(), raw)
        } catch (_: Exception) {
            val err = json.decodeFromString(NativeError.serializer(), raw)
            throw RustCoreError("setBlocklistSigned: ${err.error}")
        }
    }

    /**
     * The domain is passed as a plain string, not as JSON. No error fallback is applied to the
     * reply.
     */
    fun classifyDomain(domain: String): Classification {
        val raw = networkClassifyDomainNative(domain)
        return json.decodeFromString(Classification.serializer(), raw)
    }

    /**
     * The packet bytes cross the JNI boundary as a raw `ByteArray`. Only the reply is JSON.
     */
    fun classifyPacket(packet: ByteArray): Classification {
        val raw = networkClassifyPacketNative(packet)
        return json.decodeFromString(Classification.serializer(), raw)
    }

    // ───────── Heartbeat ─────────
    private external fun heartbeatTickNative(reqJson: String): String
    private external fun heartbeatAckFeedPullNative(reqJson: String): String
    private external fun heartbeatAckFeedPullTypedNative(reqJson: String): String

    /** Exécute un tick du scheduler de heartbeat. */
    fun heartbeatTick(req: HeartbeatTickRequest): HeartbeatOutcome {
        // The whole request object is encoded, and the reply is decoded into `HeartbeatOutcome`
        // with no error fallback.
        val raw = heartbeatTickNative(json.encodeToString(HeartbeatTickRequest.serializer(), req))
        return json.decodeFromString(HeartbeatOutcome.serializer(), raw)
    }

    /** Marque un feed pending de la version donnée comme acknowledged. */
    fun heartbeatAckFeedPull(dataDir: String, version: Long) {
        // The string returned by the native call is discarded, so this method returns normally
        // whatever the core reports.
        heartbeatAckFeedPullNative(
            json.encodeToString(AckFeedRequest.serializer(), AckFeedRequest(dataDir, version)),
        )
    }

    /** Variante typée : acquitte un pending d'un type donné. */
    fun heartbeatAckFeedPullTyped(dataDir: String, feedType: String, version: Long) {
        // Same as `heartbeatAckFeedPull` with a feed type added. The native reply is also
        // discarded.
        heartbeatAckFeedPullTypedNative(
            json.encodeToString(
                AckFeedTypedRequest.serializer(),
                AckFeedTypedRequest(dataDir, feedType, version),
            ),
        )
    }

    // ───────── IOC matching local ─────────
    private external fun iocsApplySignedNative(reqJson: String): String
    private external fun iocsMatchNative(reqJson: String): String

    /**
     * Apply un feed IOC signé. `feedJson` est opaque côté Kotlin et
     * passé tel quel dans le payload JNI.
     */
    fun iocsApplySigned(
        feedJson: String,
        pubkeys: List<PubKeyEntry>,
        trust: String = "permissive",
        dataDir: String,
    ): IocsApplyResult {
        // Because `trust` has a default but comes before the required `dataDir`, callers must pass
        // `dataDir` by name or give `trust` explicitly.
        val pubkeysJson = json.encodeToString(
            kotlinx.serialization.builtins.ListSerializer(PubKeyEntry.serializer()),
            pubkeys,
        )
        // Builds the object with keys `data_dir`, `feed`, `pubkeys`, `trust`. As in
        // `setBlocklistSigned`, only the string fields are escaped and the feed is inserted raw.
        val payload = buildString {
            append("{\"data_dir\":").append(jsonString(dataDir))
            append(",\"feed\":").append(feedJson)
            append(",\"pubkeys\":").append(pubkeysJson)
            append(",\"trust\":").append(jsonString(trust))
            append('}')
        }
        val raw = iocsApplySignedNative(payload)
        return try {
            json.decodeFromString(IocsApplyResult.serializer(), raw)
        } catch (_: Exception) {
            val err = json.decodeFromString(NativeError.serializer(), raw)
            throw RustCoreError("iocsApplySigned: ${err.error}")
        }
    }

    /**
     * Match les champs IOC-matchables contre le dernier feed appliqué.
     * `null` = aucun IOC ne match.
     */
    fun iocsMatch(
        dataDir: String,
        sha256Hex: String,
        packageName: String? = null,
        installSource: String? = null,
        requestedPermissions: List<String> = emptyList(),
    ): IocMatch? {
        // The property names of `IocMatchRequest` are the JSON keys. Nullable fields carry null
        // when the caller omits them.
        val payload = json.encodeToString(
            IocMatchRequest.serializer(),
            IocMatchRequest(
                data_dir = dataDir,
                sha256 = sha256Hex,
                package_name = packageName,
                install_source = installSource,
                requested_permissions = requestedPermissions,
            ),
        )
        val raw = iocsMatchNative(payload)
        return try {
            val resp = json.decodeFromString(IocMatchResponse.serializer(), raw)
            // A reply with `matched` false yields null. Otherwise only `source`, `category` and
            // `first_seen` are copied into the result.
            if (!resp.matched) null
            else IocMatch(resp.source, resp.category, resp.first_seen)
        } catch (_: Exception) {
            val err = json.decodeFromString(NativeError.serializer(), raw)
            throw RustCoreError("iocsMatch: ${err.error}")
        }
    }

    /** Sérialise une String en JSON string (guillemets + escapes). */
    private fun jsonString(s: String): String =
        json.encodeToString(kotlinx.serialization.serializer<String>(), s)

    // ───────── IP Blocklist ─────────
    private external fun ipBlocklistApplySignedNative(reqJson: String): String
    private external fun ipBlocklistMatchNative(reqJson: String): String

    /** Apply un feed IP-blocklist signé. */
    fun ipBlocklistApplySigned(
        feedJson: String,
        pubkeys: List<PubKeyEntry>,
        trust: String = "permissive",
        dataDir: String,
    ): IpBlocklistApplyResult {
        // Same payload shape and error handling as `iocsApplySigned`. Here too, `dataDir` must be
        // passed by name unless `trust` is given.
        val pubkeysJson = json.encodeToString(
            kotlinx.serialization.builtins.ListSerializer(PubKeyEntry.serializer()),
            pubkeys,
        )
        val payload = buildString {
            append("{\"data_dir\":").append(jsonString(dataDir))
            append(",\"feed\":").append(feedJson)
            append(",\"pubkeys\":").append(pubkeysJson)
            append(",\"trust\":").append(jsonString(trust))
            append('}')
        }
        val raw = ipBlocklistApplySignedNative(payload)
        return try {
            json.decodeFromString(IpBlocklistApplyResult.serializer(), raw)
        } catch (_: Exception) {
            val err = json.decodeFromString(NativeError.serializer(), raw)
            throw RustCoreError("ipBlocklistApplySigned: ${err.error}")
        }
    }

    /**
     * Match une IP contre le dernier feed appliqué. `null` = aucune
     * correspondance.
     */
    fun ipBlocklistMatch(dataDir: String, ip: String): IpBlocklistMatch? {
        // Both fields are sent as JSON strings. The IP text is not checked on the Kotlin side.
        val payload = json.encodeToString(
            IpBlocklistMatchRequest.serializer(),
            IpBlocklistMatchRequest(data_dir = dataDir, ip = ip),
        )
        val raw = ipBlocklistMatchNative(payload)
        return try {
            val r = json.decodeFromString(IpBlocklistMatchResponse.serializer(), raw)
            // Like `iocsMatch`, `matched` false maps to null. A match also carries the `pattern`
            // that hit.
            if (!r.matched) null
            else IpBlocklistMatch(r.source, r.category, r.first_seen, r.pattern)
        } catch (_: Exception) {
            val err = json.decodeFromString(NativeError.serializer(), raw)
            throw RustCoreError("ipBlocklistMatch: ${err.error}")
        }
    }

    // ───────── Reputation ─────────
    private external fun reputationApplySignedNative(reqJson: String): String
    private external fun reputationLookupNative(reqJson: String): String

    /** Apply un feed reputation signé. */
    fun reputationApplySigned(
        feedJson: String,
        pubkeys: List<PubKeyEntry>,
        trust: String = "permissive",
        dataDir: String,
    ): ReputationApplyResult {
        // Same hand-built payload as the other signed-feed methods, including the need to name
        // `dataDir`.
        val pubkeysJson = json.encodeToString(
            kotlinx.serialization.builtins.ListSerializer(PubKeyEntry.serializer()),
            pubkeys,
        )
        val payload = buildString {
            append("{\"data_dir\":").append(jsonString(dataDir))
            append(",\"feed\":").append(feedJson)
            append(",\"pubkeys\":").append(pubkeysJson)
            append(",\"trust\":").append(jsonString(trust))
            append('}')
        }
        val raw = reputationApplySignedNative(payload)
        return try {
            json.decodeFromString(ReputationApplyResult.serializer(), raw)
        } catch (_: Exception) {
            val err = json.decodeFromString(NativeError.serializer(), raw)
            throw RustCoreError("reputationApplySigned: ${err.error}")
        }
    }

    /**
     * Lookup reputation pour (packageName, versionCode, installSource,
     * requestedPermissions). `null` = aucune correspondance.
     */
    fun reputationLookup(
        dataDir: String,
        packageName: String,
        versionCode: Long? = null,
        installSource: String? = null,
        requestedPermissions: List<String> = emptyList(),
    ): ReputationVerdict? {
        // The request object carries the version code, install source and permissions alongside
        // the package name.
        val payload = json.encodeToString(
            ReputationLookupRequest.serializer(),
            ReputationLookupRequest(
                data_dir = dataDir,
                package_name = packageName,
                version_code = versionCode,
                install_source = installSource,
                requested_permissions = requestedPermissions,
            ),
        )
        val raw = reputationLookupNative(payload)
        return try {
            val r = json.decodeFromString(ReputationLookupResponse.serializer(), raw)
            // When there is a match, missing fields get defaults. A reply with only `matched` true
            // gives verdict `""`, a `risk_score` of 0 and an empty source list. `risk_score` is
            // narrowed to `Int` with `toInt()`.
            if (!r.matched) null
            else ReputationVerdict(
                verdict = r.verdict ?: "",
                risk_score = r.risk_score?.toInt() ?: 0,
                sources = r.sources ?: emptyList(),
            )
        } catch (_: Exception) {
            val err = json.decodeFromString(NativeError.serializer(), raw)
            throw RustCoreError("reputationLookup: ${err.error}")
        }
    }

    // ───────── CVE ─────────
    private external fun cveApplySignedNative(reqJson: String): String
    private external fun cveLookupNative(reqJson: String): String

    /** Apply un feed CVE signé. */
    fun cveApplySigned(
        feedJson: String,
        pubkeys: List<PubKeyEntry>,
        trust: String = "permissive",
        dataDir: String,
    ): CveApplyResult {
        // Same hand-built payload and `NativeError` fallback as the other signed-feed methods.
        val pubkeysJson = json.encodeToString(
            kotlinx.serialization.builtins.ListSerializer(PubKeyEntry.serializer()),
            pubkeys,
        )
        val payload = buildString {
            append("{\"data_dir\":").append(jsonString(dataDir))
            append(",\"feed\":").append(feedJson)
            append(",\"pubkeys\":").append(pubkeysJson)
            append(",\"trust\":").append(jsonString(trust))
            append('}')
        }
        val raw = cveApplySignedNative(payload)
        return try {
            json.decodeFromString(CveApplyResult.serializer(), raw)
        } catch (_: Exception) {
            val err = json.decodeFromString(NativeError.serializer(), raw)
            throw RustCoreError("cveApplySigned: ${err.error}")
        }
    }

    /** Liste les CVEs matchant (platform, os_version). */
    fun cveLookup(dataDir: String, platform: String, osVersion: String): CveLookupResult {
        // Unlike the other lookups, this one is not nullable. The decoded `CveLookupResult` is
        // returned as is, whatever it contains.
        val payload = json.encodeToString(
            CveLookupRequest.serializer(),
            CveLookupRequest(dataDir, platform, osVersion),
        )
        val raw = cveLookupNative(payload)
        return try {
            json.decodeFromString(CveLookupResult.serializer(), raw)
        } catch (_: Exception) {
            val err = json.decodeFromString(NativeError.serializer(), raw)
            throw RustCoreError("cveLookup: ${err.error}")
        }
    }

    // ───────── Device posture ─────────
    private external fun devicePostureEvaluateNative(reqJson: String): String

    fun evaluatePosture(probes: PostureProbes): PostureReport {
        // Probes are encoded whole, and the report is decoded with no error fallback.
        val raw = devicePostureEvaluateNative(json.encodeToString(PostureProbes.serializer(), probes))
        return json.decodeFromString(PostureReport.serializer(), raw)
    }

    // ───────── Inventaire ─────────
    private external fun inventoryWriteSnapshotNative(reqJson: String): String

    fun inventoryWriteSnapshot(dataDir: String, snapshot: InventorySnapshot): InventoryWriteResult {
        // The snapshot is nested under `data_dir` in the request.
        val req =
            InventoryWriteReq(data_dir = dataDir, snapshot = snapshot)
        val raw = inventoryWriteSnapshotNative(json.encodeToString(InventoryWriteReq.serializer(), req))
        return try {
            // Uses the same two-step decode: `InventoryWriteResult` first, then `NativeError` into
            // `RustCoreError`.
            json.decodeFromString(InventoryWriteResult.serializer(), raw)
        } catch (_: Exception) {
            val err = json.decodeFromString(NativeError.serializer(), raw)
            throw RustCoreError("inventoryWriteSnapshot: ${err.error}")
        }
    }

    // ───────── Isolation réseau ─────────
    private external fun networkIsolationSetNative(reqJson: String): String

    /**
     * Active/désactive l'isolation réseau.
     * Lance [RustCoreError] si le core renvoie une erreur.
     */
    fun networkIsolationSet(enabled: Boolean, triggeredBy: String? = null): NetworkIsolationResult {
        // A null `triggeredBy` is sent as-is in the request.
        val req =
            NetworkIsolationRequest(enabled = enabled, triggered_by = triggeredBy)
        val raw = networkIsolationSetNative(json.encodeToString(NetworkIsolationRequest.serializer(), req))
        return try {
            json.decodeFromString(NetworkIsolationResult.serializer(), raw)
        } catch (_: Exception) {
            val err = json.decodeFromString(NativeError.serializer(), raw)
            throw RustCoreError("networkIsolationSet: ${err.error}")
        }
    }

    // ───────── Audit ─────────
    private external fun auditInitNative(reqJson: String): String
    private external fun auditRecordDlpChangeNative(reqJson: String): String

    /**
     * Initialise le store d'audit Rust pour ce `data_dir`.
     * Lance [RustCoreError] si le core renvoie une erreur.
     */
    fun auditInit(dataDir: String) {
        // There is no success type to decode, so success is inferred. If the reply doesn't decode
        // as `NativeError`, or its `error` is null, the call returns normally. Only a non-null
        // `error` throws.
        val req = AuditInitRequest(data_dir = dataDir)
        val raw = auditInitNative(json.encodeToString(AuditInitRequest.serializer(), req))
        val err = runCatching { json.decodeFromString(NativeError.serializer(), raw) }
            .getOrNull()?.error
        if (err != null) throw RustCoreError("auditInit: $err")
    }

    /**
     * Trace un changement d'état DLP dans le store d'audit Rust.
     * Lance [RustCoreError] si le core renvoie une erreur.
     */
    fun auditRecordDlpChange(policy: String, enabled: Boolean, triggeredBy: String? = null) {
        // The policy, the new state and the optional trigger go together in one request.
        val req = DlpAuditRequest(
            policy = policy,
            enabled = enabled,
            triggered_by = triggeredBy,
        )
        val raw = auditRecordDlpChangeNative(
            json.encodeToString(DlpAuditRequest.serializer(), req),
        )
        // Same inferred-success check as `auditInit`: only a decodable, non-null `error` leads to
        // `RustCoreError`.
        val err = runCatching { json.decodeFromString(NativeError.serializer(), raw) }
            .getOrNull()?.error
        if (err != null) throw RustCoreError("auditRecordDlpChange: $err")
    }
}

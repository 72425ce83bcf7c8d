package fr.galvavex.edrmobile.core

import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Static agent configuration.
 *
 * Loaded from `app_data_dir/galvavex_config.json`, optionally merged with
 * MDM application restrictions. When nothing is available the caller is
 * responsible for presenting the Setup screen until a server URL and
 * api_key are entered.
 *
 * The API key is kept opaque; no prefix structure is parsed.
 */
@Serializable
data class AgentConfig(
    val server_url: String,
    val api_key: String,
    /** Public Ed25519 verifying keys trusted for Discovery feed signature validation. */
    val pubkeys: List<PubKeyEntry> = emptyList(),
    /** Opt-in flags controlling what is shared with the SOC. */
    val flags: AgentFlags = AgentFlags(),
) {
    companion object {
        /** Development-only seed for Discovery public keys; currently empty. */
        fun defaultDevPubkeys(): List<PubKeyEntry> =
            emptyList()

        /**
         * Attempt to load a previously persisted config. Returns null if
         * the data dir is empty or the file is missing or unreadable
         * (which triggers the setup flow).
         */
        fun load(dataDir: String): AgentConfig? {
            if (dataDir.isEmpty()) return null
            val file = File(dataDir, CONFIG_FILENAME)
            if (!file.exists()) return null
            return runCatching {
                // Any read or decode failure, such as malformed JSON or a missing required field,
                // becomes null rather than an exception.
                jsonCodec.decodeFromString<AgentConfig>(file.readText())
            }.getOrNull()
        }

        /**
         * Load the disk config merged with MDM application restrictions.
         * If the MDM config is absent, the disk config is returned as is.
         * A disk config written by [saveSecure] gets its API key from the Keystore, as [loadSecure].
         *
         * Semantic :
         *  - server_url + api_key : MDM wins ; fallback disk if absent.
         *  - pubkeys : MDM wins if present ; otherwise disk.
         *  - flags : each flag is ON if it is ON in either MDM or disk.
         */
        fun loadMerged(context: Context, dataDir: String): AgentConfig? {
            val disk = load(dataDir)?.let { if (it.api_key == SECURE_SENTINEL) loadSecure(context, dataDir) else it }
            val mdm = readMdmConfig(context)
            if (mdm == null) return disk
            return mergeDiskWithMdm(disk, mdm)
        }

        internal fun mergeDiskWithMdm(disk: AgentConfig?, mdm: MdmConfig): AgentConfig? {
            val serverUrl = mdm.server_url ?: disk?.server_url
            val apiKey = mdm.api_key ?: disk?.api_key
            // Both values must resolve to non-blank strings after the disk fallback; otherwise the
            // MDM bundle is ignored entirely and the disk config, possibly null, is returned
            // unchanged.
            if (serverUrl.isNullOrBlank() || apiKey.isNullOrBlank()) return disk
            return AgentConfig(
                server_url = serverUrl,
                api_key = apiKey,
                pubkeys = mdm.feed_pubkeys ?: disk?.pubkeys ?: emptyList(),
                // MDM can turn an opt-in ON but never OFF ; without MDM
                // flags the disk flags are used.
                flags = mergeFlags(disk?.flags ?: AgentFlags(), mdm.flags),
            )
        }

        /** OR of MDM and disk flags when MDM sets flags ; otherwise disk. */
        private fun mergeFlags(disk: AgentFlags, mdm: AgentFlags?): AgentFlags {
            // A null MDM flags object leaves the disk flags untouched; when present, each flag is
            // the OR of both sides, so MDM can add but never clear an opt-in.
            return mdm?.let {
                AgentFlags(
                    send_posture_to_soc = it.send_posture_to_soc || disk.send_posture_to_soc,
                    send_audit_log_to_soc = it.send_audit_log_to_soc || disk.send_audit_log_to_soc,
                    send_inventory_to_soc = it.send_inventory_to_soc || disk.send_inventory_to_soc,
                )
            } ?: disk
        }

        /**
         * Read the MDM (`RestrictionsManager`) application restrictions,
         * convert the whole bundle to JSON and decode it as a `MdmConfig`.
         * Returns null if MDM is absent, empty or not decodable.
         */
        fun readMdmConfig(context: Context): MdmConfig? {
            val rm = context.getSystemService(Context.RESTRICTIONS_SERVICE)
                as? RestrictionsManager ?: return null
            val restrictions: Bundle = rm.applicationRestrictions
                ?: return null
            // An empty restrictions bundle is treated the same as no MDM, so loadMerged returns
            // the disk config unmodified.
            if (restrictions.isEmpty) return null

            val jsonRoot = buildJson(restrictions)
            return runCatching {
                jsonCodec.decodeFromJsonElement<MdmConfig>(jsonRoot)
            }.getOrNull()
        }

        /**
         * Shallow Bundle → JsonObject serializer. Handles String, Boolean,
         * Bundle (nested) and arrays of Bundles (lists of objects) ; other
         * value types and empty arrays are dropped.
         */
        private fun buildJson(bundle: Bundle): JsonObject {
            val map = mutableMapOf<String, JsonElement>()
            for (k in bundle.keySet()) {
                // Values of any other type, such as Int or String[], never reach the JSON and are
                // therefore invisible to MdmConfig.
                when (val v = bundle.get(k)) {
                    is String -> map[k] = JsonPrimitive(v)
                    is Boolean -> map[k] = JsonPrimitive(v)
                    is Bundle -> map[k] = buildJson(v)
                    is Array<*> -> {
                        // Non-Bundle elements are skipped. An array with no Bundles produces no
                        // key at all, so MdmConfig sees the field as absent rather than as an
                        // empty list.
                        val sub = v.filterIsInstance<Bundle>().map { buildJson(it) }
                        if (sub.isNotEmpty()) map[k] = JsonArray(sub)
                    }
                    else -> { /* drop */ }
                }
            }
            return JsonObject(map)
        }

        /**
         * Persist the current config to disk, writing a temporary file
         * first and renaming it over the target.
         */
        @Throws(IOException::class)
        fun save(dataDir: String, config: AgentConfig) {
            val target = File(dataDir, CONFIG_FILENAME)
            target.parentFile?.mkdirs()

            // The temporary file sits in the same directory as the target, so the rename stays
            // within one directory.
            val tmp = File(target.parentFile, "$CONFIG_FILENAME.tmp")
            tmp.writeText(jsonCodec.encodeToString(config))
            // If renaming over the target fails, the fallback writes the target in place, so that
            // write is not atomic and a crash part-way can leave a truncated file.
            if (!tmp.renameTo(target)) {
                // Rename failed: write the target directly and drop the temp file.
                target.writeText(jsonCodec.encodeToString(config))
                tmp.delete()
            }
        }

        /**
         * Stores the API key in the Keystore and writes a JSON whose
         * `api_key` is the sentinel `"[SECURE]"`, so the secret is never
         * written in clear on disk. Prefer over [save] for any real API key.
         */
        @Throws(IOException::class, GeneralSecurityException::class)
        fun saveSecure(context: android.content.Context, dataDir: String, config: AgentConfig) {
            // The key is stored in the Keystore before the file is written; if the save then
            // throws, the Keystore already holds the new key while the file keeps its old
            // contents.
            SecureKeyStore.saveApiKey(context, config.api_key)
            save(dataDir, config.copy(api_key = SECURE_SENTINEL))
        }

        /**
         * Loads the config and resolves the real API key : a clear-text key
         * on disk (legacy, migrated once to the Keystore) or the key from
         * SecureKeyStore. Returns null if no key is available.
         */
        @Throws(IOException::class, GeneralSecurityException::class)
        fun loadSecure(context: android.content.Context, dataDir: String): AgentConfig? {
            val disk = load(dataDir) ?: return null
            // 1. API key still in clear on disk → migrate it to the Keystore.
            if (disk.api_key.isNotEmpty() && disk.api_key != SECURE_SENTINEL) {
                // The JSON is rewritten with the sentinel only when the Keystore accepted the key;
                // if migration is refused, the clear-text file stays as it is and the disk key is
                // still returned.
                if (SecureKeyStore.migrateLegacyApiKey(context, disk.api_key)) {
                    saveSecure(context, dataDir, disk) // rewrites the JSON with [SECURE]
                }
                // The key read from disk is returned directly, so this call succeeds even when the
                // Keystore write did not happen.
                return disk
            }
            // 2. [SECURE] JSON → resolve via Keystore.
            val stored = SecureKeyStore.readApiKey(context) ?: return null
            return disk.copy(api_key = stored)
        }

        private const val CONFIG_FILENAME = "galvavex_config.json"

        /** Value stored in `galvavex_config.json` in place of the real API key
         *  (which lives in the Keystore). */
        private const val SECURE_SENTINEL = "[SECURE]"

        private val jsonCodec = Json {
            // Defaults are encoded so every field appears in the persisted JSON.
            prettyPrint = true
            // Because defaults are encoded, pubkeys and flags are always written even when they
            // hold their default values.
            encodeDefaults = true
            // Unknown fields are ignored when reading.
            ignoreUnknownKeys = true
        }
    }
}

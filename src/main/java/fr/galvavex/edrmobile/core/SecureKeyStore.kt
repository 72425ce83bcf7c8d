package fr.galvavex.edrmobile.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Stockage chiffré (AndroidX Security `EncryptedSharedPreferences`) pour les secrets :
 * - la clé API GALVAVEX,
 * - le jeton d'essai.
 *
 * Clés chiffrées en AES256-SIV, valeurs en AES256-GCM, sous une clé maître du Keystore.
 */
object SecureKeyStore {

    private const val PREFS_NAME = "galvavex_secrets"
    private const val KEY_API_KEY = "api_key"
    private const val KEY_TRIAL_TOKEN = "trial_token"

    @Volatile private var cached: SharedPreferences? = null

    private fun prefs(context: Context): SharedPreferences {
        // Double-checked locking: the volatile read skips the lock once initialized, the second
        // check prevents building twice.
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            // Application context avoids holding an Activity in the cached singleton.
            val masterKey = MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            val sp = EncryptedSharedPreferences.create(
                context.applicationContext,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
            cached = sp
            return sp
        }
    }

    fun saveApiKey(context: Context, apiKey: String?) {
        val e = prefs(context).edit()
        // Null or empty removes the entry, so an empty string is never stored.
        if (apiKey.isNullOrEmpty()) e.remove(KEY_API_KEY) else e.putString(KEY_API_KEY, apiKey)
        // apply writes asynchronously; a read right after still sees the new value in memory.
        e.apply()
    }

    /**
     * Returns null for absent or empty values, so callers test only for null.
     */
    fun readApiKey(context: Context): String? =
        prefs(context).getString(KEY_API_KEY, null)?.takeIf { it.isNotEmpty() }

    fun saveTrialToken(context: Context, token: String?) {
        val e = prefs(context).edit()
        if (token.isNullOrEmpty()) e.remove(KEY_TRIAL_TOKEN) else e.putString(KEY_TRIAL_TOKEN, token)
        e.apply()
    }

    fun readTrialToken(context: Context): String? =
        prefs(context).getString(KEY_TRIAL_TOKEN, null)?.takeIf { it.isNotEmpty() }

    /**
     * Copie la clé API héritée dans le magasin chiffré si aucune n'y est encore
     * enregistrée. Renvoie `true` si la copie a eu lieu.
     */
    fun migrateLegacyApiKey(context: Context, legacyApiKey: String?): Boolean {
        if (legacyApiKey.isNullOrEmpty()) return false
        // An existing key is never overwritten by the legacy one.
        if (readApiKey(context) != null) return false
        saveApiKey(context, legacyApiKey)
        return true
    }

    fun clearAll(context: Context) {
        // Removes both the API key and the trial token.
        prefs(context).edit().clear().apply()
    }
}

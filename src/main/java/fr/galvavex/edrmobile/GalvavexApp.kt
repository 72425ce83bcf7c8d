package fr.galvavex.edrmobile

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.work.Configuration
import fr.galvavex.edrmobile.core.AgentConfig
import fr.galvavex.edrmobile.core.PubKeyEntry
import fr.galvavex.edrmobile.core.RustCore
import fr.galvavex.edrmobile.work.HeartbeatWorker
import fr.galvavex.edrmobile.work.InventoryWorker

/**
 * Application: sets the data dir, opens the Rust audit store and schedules the periodic workers.
 * WorkManager starts on demand from [workManagerConfiguration].
 */
class GalvavexApp : Application(), Configuration.Provider {

    /**
     * A default configuration; WorkManager asks for it the first time it is used.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Set before anything else, since feedPubkeys and the saved agent config read dataDir,
        // which is empty until this line.
        GalvavexApp.dataDir = filesDir.absolutePath
        // Catching Throwable also covers a native library that fails to load; the failure is only
        // logged and the workers are still scheduled.
        try {
            RustCore.auditInit(GalvavexApp.dataDir)
        } catch (t: Throwable) {
            Log.w(TAG, "audit store not opened: ${t.message}")
        }
        HeartbeatWorker.schedule(this)
        InventoryWorker.schedule(this)
    }

    companion object {
        private const val TAG = "GalvavexApp"

        /** The app's files dir; empty until [onCreate] has run. */
        var dataDir: String = ""

        /** Feed keys pinned by the merged config, else the shipped defaults. */
        fun feedPubkeys(context: Context): List<PubKeyEntry> =
            AgentConfig.loadMerged(context, dataDir)?.pubkeys?.takeIf { it.isNotEmpty() }
                ?: AgentConfig.defaultDevPubkeys()
    }
}

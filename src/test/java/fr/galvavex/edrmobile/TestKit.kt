/*
 * Shared test helpers: a typed handle to the Robolectric application, a wait for text that appears
 * after background loading, and a way to install fake user apps into the shadow package manager.
 */
package fr.galvavex.edrmobile

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/**
 * The getter fetches the application on every read, so it always returns the current test's
 * instance.
 */
val app: GalvavexApp get() = ApplicationProvider.getApplicationContext()

/** Waits until a node shows [text] (the screens load on Dispatchers.IO). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** A user app requesting `android.permission.<perm>` for each of [perms]. */
fun installApp(pkg: String, label: String, category: Int, vararg perms: String) =
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        // Short names get the platform prefix, so "CAMERA" becomes "android.permission.CAMERA".
        requestedPermissions = perms.map { "android.permission.$it" }.toTypedArray()
        applicationInfo = ApplicationInfo().apply {
            packageName = pkg
            // nonLocalizedLabel gives the app a label without needing a string resource.
            nonLocalizedLabel = label
            this.category = category
        }
    })

/*
 * Gathers device, OS, locale and app package facts into a DeviceInfo, and keeps a random
 * per-install id in the app's private preferences. collect sends every source through read, which
 * turns a thrown exception into null, so one failing source empties only its own field. installId
 * is synchronized on the object, so concurrent first calls in one process share one id.
 */
package cloud.zentalia.bugwatch.internal

import android.content.Context
import android.os.Build
import cloud.zentalia.bugwatch.model.DeviceInfo
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/** Device and app facts attached to every event, and the per-install id. */
internal object DeviceContext {
    /**
     * Renaming this file or the key below means existing installs no longer find their stored id
     * and get a new one.
     */
    private const val PREFS = "cloud.zentalia.bugwatch"
    private const val INSTALL_ID_KEY = "bw_install_id"

    /** A read that fails leaves its field null. */
    fun collect(context: Context): DeviceInfo {
        // Read once and shared by both app version fields; if the lookup throws, both fields
        // become null through the safe calls.
        val packageInfo = read { context.packageManager.getPackageInfo(context.packageName, 0) }
        return DeviceInfo(
            model = read { Build.MODEL },
            manufacturer = read { Build.MANUFACTURER },
            brand = read { Build.BRAND },
            family = read { Build.DEVICE },
            osName = "Android",
            osVersion = read { Build.VERSION.RELEASE },
            sdkInt = read { Build.VERSION.SDK_INT },
            locale = read { Locale.getDefault().toLanguageTag() },
            timezone = read { TimeZone.getDefault().id },
            simulator = read { isEmulator(Build.FINGERPRINT, Build.MODEL) },
            appVersion = read { packageInfo?.versionName },
            appBuild = read { packageInfo?.longVersionCode?.toString() },
            packageName = read { context.packageName },
        )
    }

    /** A random id made on the first call and kept in the app's private preferences. */
    @Synchronized
    fun installId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // An id already stored is returned unchanged, so it stays stable across launches.
        prefs.getString(INSTALL_ID_KEY, null)?.let { return it }
        val id = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the next call in this process returns this id.
        prefs.edit().putString(INSTALL_ID_KEY, id).apply()
        return id
    }

    /**
     * Matches common emulator strings; for example, a fingerprint starting with "generic" alone
     * makes this true.
     */
    private fun isEmulator(fingerprint: String, model: String): Boolean =
        fingerprint.startsWith("generic") || fingerprint.contains("emulator") ||
            model.contains("Emulator") || model.contains("Android SDK built for") || model.contains("sdk_gphone")

    /**
     * runCatching catches any Throwable, so a block that throws gives null in the same way as a
     * block that returns null.
     */
    private fun <T> read(block: () -> T?): T? = runCatching(block).getOrNull()
}

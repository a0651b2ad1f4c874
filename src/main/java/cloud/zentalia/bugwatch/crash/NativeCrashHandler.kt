package cloud.zentalia.bugwatch.crash

import kotlin.jvm.JvmStatic

/**
 * Thin binding to the native signal handler. The library is loaded via [System.loadLibrary]; if it
 * fails to load, [available] is false and [install] is a no-op, so native crash capture degrades
 * gracefully instead of crashing the host app.
 */
object NativeCrashHandler {

    private const val LIBRARY_NAME = "bugwatch-native"

    /** True once the native library loaded successfully in this process. */
    @JvmStatic
    val available: Boolean = runCatching {
        // Runs once on first access of the object; a missing or broken library is caught here, so
        // the flag is fixed for the life of the process.
        System.loadLibrary(LIBRARY_NAME)
        true
    }.getOrDefault(false)

    /**
     * Installs the signal handler. Safe no-op when unavailable; never throws to the caller.
     *
     * @param artifactPath path of the file the native handler writes its report to
     * @param appLibDir the app's native lib dir, or null
     * @param stackSize size passed to the native handler for its signal stack
     */
    @JvmStatic
    fun install(artifactPath: String, appLibDir: String?, stackSize: Long): Boolean {
        // Checked first because calling an external method whose library never loaded would throw
        // instead of returning false.
        if (!available) return false
        // Any native or linkage exception maps to false, so callers only see whether installation
        // succeeded.
        return runCatching { nativeInstall(artifactPath, appLibDir, stackSize) }.getOrDefault(false)
    }

    /** Raises [signal] natively so it flows through the installed handler (test-only path). */
    @JvmStatic
    fun testRaise(signal: Int) {
        if (!available) return
        // Failures are swallowed like install; if the signal does reach the handler, this call may
        // not return.
        runCatching { nativeCrashTestRaise(signal) }
    }

    @JvmStatic
    private external fun nativeInstall(artifactPath: String, appLibDir: String?, stackSize: Long): Boolean

    @JvmStatic
    private external fun nativeCrashTestRaise(signal: Int)
}

package cloud.zentalia.bugwatch.crash

import kotlin.system.exitProcess

/** The child JVM of NativeCrashTest: installs the native handler, then raises args[2]. */
object NativeCrashChild {
    @JvmStatic
    fun main(args: Array<String>) {
        if (!NativeCrashHandler.install(args[0], args[1], 131_072L)) exitProcess(3)
        NativeCrashHandler.testRaise(args[2].toInt())
        exitProcess(4)
    }
}

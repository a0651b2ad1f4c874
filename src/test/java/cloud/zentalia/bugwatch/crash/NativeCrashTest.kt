package cloud.zentalia.bugwatch.crash

import cloud.zentalia.bugwatch.BugWatch
import cloud.zentalia.bugwatch.BugWatchTestBase
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeCrashTest : BugWatchTestBase() {

    /** Runs [NativeCrashChild] in its own JVM, chained behind the JVM's handlers as on Android. */
    private fun crashChild(artifact: File, signal: Int): Int {
        val javaHome = System.getProperty("java.home")
        val libDir = File(System.getProperty("bugwatch.native.dir")).canonicalPath
        val process = ProcessBuilder(
            "$javaHome/bin/java", "-Djava.library.path=$libDir", "-cp", System.getProperty("java.class.path"),
            NativeCrashChild::class.java.name, artifact.path, libDir, signal.toString(),
        ).redirectErrorStream(true).redirectOutput(File(artifact.parentFile, "child.log")).apply {
            environment()["LD_PRELOAD"] = "$javaHome/lib/libjsig.so"
        }.start()
        return process.waitFor()
    }

    @Test
    fun aNativeSignalBecomesAFatalEventOnTheNextLaunch() {
        start(options(release = "9.9.9"))
        val sidecar = NativeContextSidecar(stateDir)
        val sidecarText = sidecar.contextFile().readText()
        val sessionId = sidecar.readContext()!!.sessionId
        val artifact = CrashReporter.nativeArtifactFile(stateDir)

        assertEquals(128 + 6, crashChild(artifact, 6))
        val parsed = CrashReporter.readPendingNative(stateDir)!!
        assertEquals(6, parsed.signal)
        assertTrue(parsed.frames.isNotEmpty())
        val library = parsed.images.single { it.name.endsWith("/libbugwatch-native.so") }
        assertTrue(library.inApp)
        val buildId = library.buildIdHex.chunked(2).map { it.toInt(16).toChar() }.joinToString("")
        val libraryBytes = String(Files.readAllBytes(File(library.name).toPath()), Charsets.ISO_8859_1)
        assertTrue(library.buildIdHex, buildId.length >= 16 && libraryBytes.contains("GNU\u0000$buildId"))

        // The crashed process leaves its sidecar behind; a clean close removes it.
        BugWatch.close()
        sidecar.contextFile().writeText(sidecarText)
        start(options(release = "10.0.0"))
        val fatal = delivered().single()
        assertEquals("fatal", fatal.level)
        assertEquals(mapOf("crash.type" to "native", "crash.signal" to "6"), fatal.tags)
        assertEquals("SIGABRT", fatal.exception?.type)
        assertNotNull(fatal.debugMeta!!.single { it.name == library.name }.debugId)
        assertTrue(fatal.nativeFrames!!.isNotEmpty())
        assertEquals("9.9.9", fatal.release)
        assertEquals(sessionId, fatal.sessionId)
        assertNull(CrashReporter.readPendingNative(stateDir))
    }

    @Test
    fun parseNativeSkipsWhatItCannotReadAndKeepsFullAddresses() {
        assertNull(CrashReporter.parseNative("BUGWATCH-NATIVE-CRASH-V2\nsignal=11\n"))
        val artifact = CrashReporter.parseNative(
            """
            BUGWATCH-NATIVE-CRASH-V1
            signal=11
            signal=oops
            time=1700000000
            frames:
            0xffffffffffffffff 0
            nonsense 1
            0x10 x
            images:
            0 0x1000 0x2000 ABCDEF arm64 1 /data/app/lib/libmy lib.so
            1 0x1000 short
            """.trimIndent(),
        )!!
        assertEquals(11, artifact.signal)
        assertEquals(1_700_000_000L, artifact.time)
        assertEquals(listOf(-1L to 0, 0x10L to -1), artifact.frames.map { it.pc to it.imageIndex })
        val image = artifact.images.single()
        assertEquals("abcdef", image.buildIdHex)
        assertEquals("/data/app/lib/libmy lib.so", image.name)
        assertTrue(image.inApp)
        val event = CrashReporter.buildNativeFatalEvent(artifact, null, emptyList(), "sdk", "1", "env")
        assertEquals("0xffffffffffffffff", event.nativeFrames!![0].instructionAddr)
        assertEquals(true, event.nativeFrames!![0].inApp)
        assertEquals(1_700_000_000_000L, event.timestamp)

        assertEquals("04030201-0605-0807-090a-0b0c0d0e0f10", CrashReporter.deriveDebugId("0102030405060708090a0b0c0d0e0f1011121314"))
        assertEquals("00bbccdd-0000-0000-0000-000000000000", CrashReporter.deriveDebugId("ddccbb"))
        assertNull(CrashReporter.deriveDebugId("not hex"))
    }
}

/*
 * Exercises the simulator's command-line entry point. --help and a bad port run in-process; a
 * child JVM is then checked for its startup log, its listening ports and its exit on SIGTERM.
 * freePort here also serves the other tests in the package.
 */
package z9.drivers.video.milestone.api_sim

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

internal fun freePort() = ServerSocket(0).use { it.localPort }

class MilestoneSimMainTest {

    @Test
    fun `help prints the usage and a non-numeric port fails before anything starts`() {
        val out = ByteArrayOutputStream()
        val saved = System.out
        // Output is captured by swapping System.out, which is restored in finally even if main
        // throws.
        System.setOut(PrintStream(out))
        try {
            MilestoneSimMain.main(arrayOf("--help"))
        } finally {
            System.setOut(saved)
        }
        assertTrue(out.toString().startsWith("Usage: MilestoneSimMain [--soapPort <n>]"))

        val port = freePort()
        assertThrows(NumberFormatException::class.java) {
            MilestoneSimMain.main(arrayOf("--soapPort", "$port", "--mobileServerPort", "x"))
        }
        // Binding the soap port afterwards shows that main left nothing listening; a leftover
        // listener would make this throw BindException.
        ServerSocket(port).close()
    }

    /**
     * The timeout runs the body on a separate thread, so a blocking readLine on a silent child
     * fails the test instead of hanging.
     */
    @Test
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    fun `start listens on each enabled port, lists its endpoints and stops on SIGTERM`() {
        val (soap, corporate, mobile, mobileHttps) = List(4) { freePort() }
        val process = ProcessBuilder(
            ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"),
            MilestoneSimMain::class.java.name, "--soapPort", "$soap", "--soapHttpsPort", "0",
            "--corporateRecorderHttpsPort", "$corporate", "--mobileServerPort", "$mobile",
            "--mobileServerHttpsPort", "$mobileHttps", "--username", "operator",
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader()
        val startLog = StringBuilder()
        // Reads until the basic auth line arrives. readLine returns null at end of stream, and the
        // break then stops the loop if the child dies first.
        while (!startLog.contains("basic auth")) {
            startLog.appendLine(output.readLine() ?: break)
        }
        assertTrue(startLog.contains("SOAP   http://localhost:$soap/ManagementServer/ServerCommandService.svc"), "$startLog")
        assertTrue(startLog.contains("SOAP   https://localhost:$corporate/recorderstatusservice/recorderstatusservice2.asmx"))
        assertTrue(startLog.contains("Mobile http://localhost:$mobile/XProtectMobile/Communication"))
        assertTrue(startLog.contains("Mobile https://localhost:$mobileHttps/XProtectMobile/Communication"))
        assertTrue(startLog.contains("basic auth: operator:****"))
        // --soapHttpsPort 0 leaves that listener off, so no HTTPS ManagementServer line may
        // appear.
        assertFalse(startLog.contains(Regex("SOAP   https://localhost:\\d+/ManagementServer")))
        listOf(soap, corporate, mobile, mobileHttps).forEach { Socket("localhost", it).close() }

        // destroy sends SIGTERM on Unix-like systems, and a JVM ended by it exits with 128 + 15 =
        // 143.
        process.toHandle().destroy()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        assertTrue(output.readText().contains("Shutdown signal received, stopping simulator"))
        assertEquals(143, process.exitValue())
    }
}

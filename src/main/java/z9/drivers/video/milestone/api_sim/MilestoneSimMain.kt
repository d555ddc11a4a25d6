/*
 * Runs the simulator as a standalone process: command-line flags override built-in defaults, a
 * model is seeded with three cameras, the simulator starts and its URLs are logged, and the main
 * thread then blocks until the JVM shuts down, when a hook stops the simulator.
 */
package z9.drivers.video.milestone.api_sim

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import z9.util.Logging

/**
 * Standalone entry point for the Milestone API simulator.
 */
object MilestoneSimMain {
    private val logger: Logger = LogManager.getLogger(MilestoneSimMain::class.java)

    @JvmStatic
    fun main(args: Array<String>) {
        // Unlike MilestoneApiSimConfig, these defaults enable every listener; pass a non-positive
        // value such as --soapHttpsPort -1 to turn one off.
        var soapPort = 4392
        var soapHttpsPort = 4393
        var corporateRecorderHttpsPort = 7563
        var mobileServerPort = 8083
        var mobileServerHttpsPort = 8082
        var username = "admin"
        var password = "testpass"

        var i = 0
        // A flag with a value reads it through ++i and the i++ below steps past it, so --soapPort
        // 5000 consumes two entries; unknown arguments and a trailing flag without a value are
        // ignored, and a non-numeric port makes toInt throw and ends main.
        while (i < args.size) {
            when (args[i]) {
                "--soapPort"                    -> if (i + 1 < args.size) soapPort = args[++i].toInt()
                "--soapHttpsPort"               -> if (i + 1 < args.size) soapHttpsPort = args[++i].toInt()
                "--corporateRecorderHttpsPort"  -> if (i + 1 < args.size) corporateRecorderHttpsPort = args[++i].toInt()
                "--mobileServerPort"            -> if (i + 1 < args.size) mobileServerPort = args[++i].toInt()
                "--mobileServerHttpsPort"       -> if (i + 1 < args.size) mobileServerHttpsPort = args[++i].toInt()
                "--username"                    -> if (i + 1 < args.size) username = args[++i]
                "--password"                    -> if (i + 1 < args.size) password = args[++i]
                "-h", "--help" -> { println("Usage: MilestoneSimMain [--soapPort <n>] [--soapHttpsPort <n>] [--corporateRecorderHttpsPort <n>] [--mobileServerPort <n>] [--mobileServerHttpsPort <n>] [--username <s>] [--password <s>]"); return }
            }
            i++
        }

        Logging.redirectJulLogging()

        // Seed the simulator with a few test cameras
        val model = MilestoneApiSimModel()
        // Fixed ids keep the same three cameras across runs.
        model.cameras += SimMilestoneCamera("a1111111-0000-0000-0000-000000000001", "Front Door")
        model.cameras += SimMilestoneCamera("a1111111-0000-0000-0000-000000000002", "Parking Lot")
        model.cameras += SimMilestoneCamera("a1111111-0000-0000-0000-000000000003", "Lobby")

        // The arguments are positional and must follow the config's field order.
        val sim = MilestoneApiSim(
            MilestoneApiSimConfig(soapPort, soapHttpsPort, corporateRecorderHttpsPort, mobileServerPort, mobileServerHttpsPort, username, password),
            model,
        )
        sim.start()

        logger.info("Milestone API simulator running")
        // These paths repeat the ones published in MilestoneApiSim and must be changed together
        // with them.
        if (soapPort > 0)  { logger.info("  SOAP   http://localhost:{}/ManagementServer/ServerCommandService.svc", soapPort); logger.info("  SOAP   http://localhost:{}/RecorderCommandService/RecorderCommandService.asmx", soapPort) }
        if (soapHttpsPort > 0) { logger.info("  SOAP   https://localhost:{}/ManagementServer/ServerCommandService.svc", soapHttpsPort); logger.info("  SOAP   https://localhost:{}/RecorderCommandService/RecorderCommandService.asmx", soapHttpsPort) }
        if (corporateRecorderHttpsPort > 0) { logger.info("  SOAP   https://localhost:{}/recorderstatusservice/recorderstatusservice2.asmx", corporateRecorderHttpsPort); logger.info("  SOAP   https://localhost:{}/RecorderCommandService/RecorderCommandService.asmx", corporateRecorderHttpsPort) }
        if (mobileServerPort > 0) { logger.info("  Mobile http://localhost:{}/XProtectMobile/Communication", mobileServerPort) }
        if (mobileServerHttpsPort > 0) { logger.info("  Mobile https://localhost:{}/XProtectMobile/Communication", mobileServerHttpsPort) }
        logger.info("  basic auth: {}:****", username)

        // This hook is the only place sim.stop is called, run when the JVM exits normally or is
        // signalled.
        Runtime.getRuntime().addShutdownHook(Thread {
            logger.info("Shutdown signal received, stopping simulator")
            sim.stop()
        })

        // A thread joining itself never returns, which keeps the process alive until shutdown.
        Thread.currentThread().join()
    }
}

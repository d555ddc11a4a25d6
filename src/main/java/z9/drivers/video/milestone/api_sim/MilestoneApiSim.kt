/*
 * Brings up in-process SOAP endpoints and an optional mobile server simulator, enabling each
 * listener only when its configured port is positive. start first registers TLS key material with
 * CXF for each HTTPS port, then publishes services on each enabled base URL, collecting the
 * endpoints in one list that stop tears down. The ServerCommand service and the mobile server
 * share the one model, while the recorder services are built without it. The SOAP HTTPS listeners
 * take their certificate from the classpath keystore loaded by simKeyManagers.
 */
package z9.drivers.video.milestone.api_sim

import jakarta.xml.ws.Endpoint
import java.security.KeyStore
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import org.apache.cxf.BusFactory
import org.apache.cxf.configuration.jsse.TLSServerParameters
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory
import org.apache.logging.log4j.LogManager

private val logger = LogManager.getLogger(MilestoneApiSim::class.java)

/**
 * Hosts the Milestone SOAP simulator endpoints and the Milestone Mobile Server simulator
 * as in-process web services.
 */
class MilestoneApiSim(
    private val config: MilestoneApiSimConfig,
    val model: MilestoneApiSimModel,
) {
    // Every endpoint published by start, kept so stop can shut each one down.
    private val endpoints = mutableListOf<Endpoint>()
    private var mobileServer: MilestoneMobileServerSim? = null

    // Both HTTPS ports get their TLS parameters before any publish call, as configureCxfTls
    // requires; a port of 0 or -1 is skipped throughout.
    fun start() {
        if (config.httpsListenPort > 0) {
            configureCxfTls(config.httpsListenPort)
        }
        if (config.corporateRecorderHttpsPort > 0) {
            configureCxfTls(config.corporateRecorderHttpsPort)
        }
        if (config.listenPort > 0) {
            val base = "http://0.0.0.0:${config.listenPort}"
            publishSoap(base)
            logger.info("Milestone SOAP simulator started at http://localhost:{}", config.listenPort)
        }
        if (config.httpsListenPort > 0) {
            val base = "https://0.0.0.0:${config.httpsListenPort}"
            publishSoap(base)
            logger.info("Milestone SOAP simulator started at https://localhost:{}", config.httpsListenPort)
        }
        if (config.corporateRecorderHttpsPort > 0) {
            val base = "https://0.0.0.0:${config.corporateRecorderHttpsPort}"
            publishCorporateRecorderServices(base)
            logger.info("Milestone Corporate recorder-services started at https://localhost:{}", config.corporateRecorderHttpsPort)
        }
        // The mobile server is built if either port is positive, and a disabled HTTP port is
        // passed as 0, so mobileServerPort -1 with mobileServerHttpsPort 8082 gives (0, 8082).
        if (config.mobileServerPort > 0 || config.mobileServerHttpsPort > 0) {
            mobileServer = MilestoneMobileServerSim(
                if (config.mobileServerPort > 0) config.mobileServerPort else 0,
                config.mobileServerHttpsPort,
                model,
            ).apply { start() }
        }
    }

    private fun publishSoap(baseUrl: String) {
        endpoints += Endpoint.publish(
            "$baseUrl/ManagementServer/ServerCommandService.svc",
            SimServerCommandImpl(model),
        )
        endpoints += Endpoint.publish(
            "$baseUrl/RecorderCommandService/RecorderCommandService.asmx",
            SimRecorderCommandImpl(),
        )
    }

    private fun publishCorporateRecorderServices(baseUrl: String) {
        endpoints += Endpoint.publish(
            "$baseUrl/recorderstatusservice/recorderstatusservice2.asmx",
            SimRecorderStatusService2Impl(),
        )
        endpoints += Endpoint.publish(
            "$baseUrl/RecorderCommandService/RecorderCommandService.asmx",
            SimRecorderCommandImpl(),
        )
    }

    fun stop() {
        logger.info("Stopping Milestone API simulator")
        // Each endpoint is stopped inside runCatching so one failure does not leave the rest
        // running; the field and list are reset so a repeated stop does nothing more.
        mobileServer?.stop()
        mobileServer = null
        endpoints.forEach { ep -> runCatching { ep.stop() } }
        endpoints.clear()
    }

    /**
     * Registers per-port TLS parameters with CXF's [JettyHTTPServerEngineFactory] before
     * [Endpoint.publish] is called for the HTTPS endpoints on that port.
     */
    private fun configureCxfTls(port: Int) {
        val tlsParams = TLSServerParameters()
        tlsParams.keyManagers = simKeyManagers()

        // The params are stored by port in the factory registered on the default bus.
        val factory = BusFactory.getDefaultBus()
            .getExtension(JettyHTTPServerEngineFactory::class.java)
            ?: throw IllegalArgumentException("JettyHTTPServerEngineFactory not available on default bus")
        factory.setTLSServerParametersForPort(port, tlsParams)
        logger.info("Registered CXF TLS parameters for SOAP HTTPS port {}", port)
    }
}

/**
 * Key managers for the certificate in milestone-sim-keystore.jks on the classpath, used by every
 * HTTPS listener of the simulator.
 */
internal fun simKeyManagers(): Array<KeyManager> {
    val keyStore = KeyStore.getInstance("JKS")
    // use closes the stream after loading; since use returns Unit here, the elvis throw fires only
    // when the resource is missing.
    MilestoneApiSim::class.java.classLoader.getResourceAsStream("milestone-sim-keystore.jks")
        ?.use { keyStore.load(it, "password".toCharArray()) }
        ?: throw IllegalArgumentException(
            "milestone-sim-keystore.jks not found on classpath",
        )
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    // The same password unlocks both the store and its keys, so the key entry must share it.
    kmf.init(keyStore, "password".toCharArray())
    return kmf.keyManagers
}

/*
 * Serves XML command messages on up to two JDK listeners, one plain and one TLS, that share one
 * handler and one connection map. start creates each enabled listener, registers handle on the
 * communication path and starts it. stop halts them at once and empties the list, so start may run
 * again. handle builds the reply envelope before it reads the request, so every request, malformed
 * ones included, gets a 200 reply whose Result is OK or Error.
 */
package z9.drivers.video.milestone.api_sim

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.apache.logging.log4j.LogManager
import org.w3c.dom.Element

private val logger = LogManager.getLogger(MilestoneMobileServerSim::class.java)

private const val COMMUNICATION_PATH = "/XProtectMobile/Communication"

/**
 * Simulates the command channel of the Milestone Mobile Server: one XML message a POST to
 * /XProtectMobile/Communication, over HTTP and HTTPS. A port of 0 or less disables its listener.
 */
class MilestoneMobileServerSim(
    private val httpPort: Int,
    private val httpsPort: Int,
    private val model: MilestoneApiSimModel,
) {
    private val servers = mutableListOf<HttpServer>()

    // ConnectionId given by Connect -> whether LogIn has succeeded on it.
    private val connections = ConcurrentHashMap<String, Boolean>()

    fun start() {
        // The certificate is loaded before any listener exists, so a missing keystore starts none.
        val sslContext = if (httpsPort > 0) {
            // Null trust managers and a null random source take the JDK defaults; only the key
            // managers matter for a server.
            SSLContext.getInstance("TLS").apply { init(simKeyManagers(), null, null) }
        } else null
        if (httpPort > 0) {
            servers += HttpServer.create(InetSocketAddress(httpPort), 0)
            logger.info("Milestone Mobile Server simulator started at http://localhost:{}", httpPort)
        }
        if (sslContext != null) {
            servers += HttpsServer.create(InetSocketAddress(httpsPort), 0)
                .apply { httpsConfigurator = HttpsConfigurator(sslContext) }
            logger.info("Milestone Mobile Server simulator started at https://localhost:{}", httpsPort)
        }
        servers.forEach {
            // With no executor set, each listener runs its exchanges one at a time on its own
            // thread. The two listeners can still run handle at the same time, which the
            // concurrent map allows for. An id from Connect over HTTP also works over HTTPS.
            it.createContext(COMMUNICATION_PATH, ::handle)
            it.start()
        }
    }

    fun stop() {
        servers.forEach { it.stop(0) }
        servers.clear()
    }

    /**
     * Answers one request with a Response of the same Command, whose Result is OK, or Error with an
     * ErrorString for anything that it cannot serve.
     */
    private fun handle(exchange: HttpExchange) {
        val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        val reply = builder.newDocument()
        // The envelope elements exist before parsing, so the reply to a body that fails to parse
        // still carries an empty ConnectionId and an empty Name.
        val communication = reply.appendChild(reply.createElement("Communication")) as Element
        val connectionIdElement = communication.add("ConnectionId")
        val command = communication.add("Command")
        command.add("Type").textContent = "Response"
        val nameElement = command.add("Name")
        val error = try {
            val request = exchange.requestBody.use { builder.parse(it) }.documentElement
            val requestCommand = request.child("Command")
            require(request.tagName == "Communication" && requestCommand != null) { "Not a Communication message" }
            // Declared var because Connect replaces it; a missing element yields an empty id.
            var connectionId = request.child("ConnectionId")?.textContent.orEmpty()
            connectionIdElement.textContent = connectionId
            // DOM getAttribute gives an empty string for a missing attribute, so the echo is then
            // SequenceId="".
            command.setAttribute("SequenceId", requestCommand.getAttribute("SequenceId"))
            val name = requestCommand.child("Name")?.textContent.orEmpty()
            nameElement.textContent = name
            // Added before dispatch, so every command that parses carries OutputParams, which
            // stays empty except after Connect. GetAllViewsAndCameras puts Items beside it, not
            // inside it.
            val outputParams = command.add("OutputParams")
            when (name) {
                "Connect" -> {
                    connectionId = UUID.randomUUID().toString()
                    connections[connectionId] = false
                    connectionIdElement.textContent = connectionId
                    outputParams.add("Param").apply {
                        setAttribute("Name", "ConnectionId")
                        setAttribute("Value", connectionId)
                    }
                }
                // No credentials are handed to the simulator, so any are taken.
                "LogIn" -> {
                    // replace returns null for an id that is not in the map, so an unknown id
                    // fails. Repeating LogIn on an id that is already logged in succeeds, and the
                    // Username and Password that were sent are never read.
                    require(connections.replace(connectionId, true) != null) { "Unknown ConnectionId" }
                }
                "GetAllViewsAndCameras" -> {
                    // Comparing with true rejects both a missing id (null) and one that is
                    // connected but not logged in (false).
                    require(connections[connectionId] == true) { "Unknown or not logged-in ConnectionId" }
                    val cameras = synchronized(model.cameras) { model.cameras.toList() }
                    val items = command.add("Items")
                    for (cam in cameras) {
                        items.add("Item").apply {
                            setAttribute("Type", "Camera")
                            setAttribute("Id", cam.deviceId)
                            setAttribute("Name", cam.name)
                        }
                    }
                }
                else -> throw IllegalArgumentException("Unknown command: $name")
            }
            null
        } catch (e: Exception) {
            // toString covers exceptions that have no message, so the error text still names the
            // exception class.
            e.message ?: e.toString()
        }
        command.add("Result").textContent = if (error == null) "OK" else "Error"
        if (error != null) command.add("ErrorString").textContent = error
        logger.info("Mobile {}: connectionId={} result={}", nameElement.textContent,
            connectionIdElement.textContent, error ?: "OK")

        val body = ByteArrayOutputStream()
        TransformerFactory.newInstance().newTransformer().transform(DOMSource(reply), StreamResult(body))
        exchange.responseHeaders.add("Content-Type", "text/xml; charset=utf-8")
        // The body is buffered first so that its exact length can be sent; error replies also use
        // status 200.
        exchange.sendResponseHeaders(200, body.size().toLong())
        exchange.responseBody.use { it.write(body.toByteArray()) }
    }

    /**
     * Searches direct children only and returns the first element with that tag, or null.
     */
    private fun Element.child(name: String): Element? =
        (0 until childNodes.length).map { childNodes.item(it) }
            .firstOrNull { it is Element && it.tagName == name } as Element?

    private fun Element.add(name: String): Element =
        appendChild(ownerDocument.createElement(name)) as Element
}

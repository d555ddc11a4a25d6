/*
 * Starts a MilestoneApiSim with only its two mobile ports open, posts hand-built XML with the JDK
 * HttpClient and reads the replies through XPath. One test walks Connect, LogIn and
 * GetAllViewsAndCameras over each listener. The other gathers four failing replies and checks that
 * each has Result Error and a non-empty ErrorString.
 */
package z9.drivers.video.milestone.api_sim

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathFactory
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.w3c.dom.Document

/**
 * The Mobile Server simulator as MilestoneApiSim starts it, over HTTP and HTTPS.
 */
class MilestoneMobileServerSimTest {

    companion object {
        private val model = MilestoneApiSimModel()
        /**
         * Each URL takes its port from freePort when the companion initializes, and start reads
         * the ports back from the URLs, so the URLs and the listeners agree.
         */
        private val httpUrl = "http://localhost:${freePort()}/XProtectMobile/Communication"
        private val httpsUrl = "https://localhost:${freePort()}/XProtectMobile/Communication"
        private lateinit var sim: MilestoneApiSim

        @BeforeAll
        @JvmStatic
        fun start() {
            model.cameras += SimMilestoneCamera("cam-1", "Front Door")
            model.cameras += SimMilestoneCamera("cam-2", "Lobby")
            sim = MilestoneApiSim(
                MilestoneApiSimConfig(-1, -1, -1, URI(httpUrl).port, URI(httpsUrl).port), model,
            )
            sim.start()
        }

        @AfterAll
        @JvmStatic
        fun stop() = sim.stop()
    }

    private val client = HttpClient.newHttpClient()
    private val xpath = XPathFactory.newInstance().newXPath()

    private fun post(url: String, body: String): Document {
        val response = client.send(
            HttpRequest.newBuilder(URI(url)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofInputStream(),
        )
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(response.body())
    }

    /**
     * Every request carries the same Username and Password params, which the simulator does not
     * read. sequenceId defaults to 1 and comes back in the reply.
     */
    private fun command(url: String, connectionId: String, name: String, sequenceId: Int = 1) = post(
        url,
        "<Communication><ConnectionId>$connectionId</ConnectionId><Command SequenceId=\"$sequenceId\">" +
            "<Type>Request</Type><Name>$name</Name><InputParams><Param Name=\"Username\" Value=\"admin\"/>" +
            "<Param Name=\"Password\" Value=\"x\"/></InputParams></Command></Communication>",
    )

    /**
     * Evaluates to a string: the text of the first matching node, or an empty string when nothing
     * matches.
     */
    private fun Document.at(path: String) = xpath.evaluate(path, this)

    @Test
    fun `Connect, LogIn and GetAllViewsAndCameras list the model's cameras`() {
        for (url in listOf(httpUrl, httpsUrl)) {
            val connect = command(url, "", "Connect")
            val connectionId = connect.at("/Communication/ConnectionId")
            // The id sits both in the envelope and in the ConnectionId output param, and the two
            // must match.
            assertEquals(connectionId, connect.at("//OutputParams/Param[@Name='ConnectionId']/@Value"))
            assertEquals("OK", connect.at("//Result"))

            assertEquals("OK", command(url, connectionId, "LogIn", 2).at("//Result"))

            val cameras = command(url, connectionId, "GetAllViewsAndCameras", 3)
            assertEquals("3|Response|GetAllViewsAndCameras|OK", cameras.at(
                "concat(//Command/@SequenceId, '|', //Command/Type, '|', //Command/Name, '|', //Result)",
            ))
            assertEquals("cam-1:Front Door,cam-2:Lobby", cameras.at(
                "concat(//Item[1]/@Id, ':', //Item[1]/@Name, ',', //Item[2]/@Id, ':', //Item[2]/@Name)",
            ))
        }
    }

    @Test
    fun `unknown commands and connections and malformed bodies are answered as Result Error`() {
        val connectionId = command(httpUrl, "", "Connect").at("/Communication/ConnectionId")
        // Connected but never logged in, so the cameras command fails its logged-in check.
        val notLoggedIn = command(httpUrl, connectionId, "GetAllViewsAndCameras")
        val unknownCommand = command(httpUrl, connectionId, "Reboot")
        // LogIn with an id that Connect never issued fails, because there is no entry to replace.
        val unknownConnection = command(httpUrl, "no-such-connection", "LogIn")
        // Fails while parsing, before any field is echoed, yet still gets XML that post can parse.
        val malformed = post(httpUrl, "not xml")
        for (reply in listOf(notLoggedIn, unknownCommand, unknownConnection, malformed)) {
            assertEquals("Error", reply.at("//Result"))
            assertEquals("true", reply.at("string-length(//ErrorString) > 0"))
        }
        // The client's id is echoed even when it is unknown, because it is copied into the reply
        // before the command runs.
        assertEquals("no-such-connection", unknownConnection.at("/Communication/ConnectionId"))
    }
}

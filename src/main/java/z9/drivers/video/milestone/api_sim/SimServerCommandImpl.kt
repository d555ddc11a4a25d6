/*
 * Simulates the XProtect server command service over the shared MilestoneApiSimModel. Login adds a
 * new random token to the model's active tokens and logout removes it. The configuration call
 * builds its reply from a copy of the model's camera list, placing every camera under one fixed
 * recorder. Each reply is built from fresh JAXB objects, so calls share no state except the model.
 */
package z9.drivers.video.milestone.api_sim

import java.util.GregorianCalendar
import java.util.UUID

import javax.xml.datatype.DatatypeFactory

import net.videoos._2.xprotectcsservercommand.ArrayOfCameraInfo
import net.videoos._2.xprotectcsservercommand.ArrayOfRecorderInfo
import net.videoos._2.xprotectcsservercommand.BasicHttpBinding_IServerCommandServiceImpl
import net.videoos._2.xprotectcsservercommand.CameraInfo
import net.videoos._2.xprotectcsservercommand.ConfigurationInfo
import net.videoos._2.xprotectcsservercommand.LoginInfo
import net.videoos._2.xprotectcsservercommand.ObjectFactory
import net.videoos._2.xprotectcsservercommand.RecorderInfo
import net.videoos._2.xprotectcsservercommand.TimeDuration

import org.apache.logging.log4j.LogManager

internal class SimServerCommandImpl(
    private val model: MilestoneApiSimModel
) : BasicHttpBinding_IServerCommandServiceImpl() {

    private val objectFactory = ObjectFactory()
    /**
     * Kept as a field so login reuses one factory rather than creating one per call.
     */
    private val datatypeFactory: DatatypeFactory = DatatypeFactory.newInstance()

    companion object {
        private val logger = LogManager.getLogger(SimServerCommandImpl::class.java)
    }

    /**
     * currentToken is not consulted, so each call adds a new distinct token and returns it.
     */
    override fun login(instanceId: String?, currentToken: String?): LoginInfo {
        val token = "milestone-sim-${UUID.randomUUID()}"
        model.activeTokens.add(token)
        logger.info("Sim login: instanceId={}", instanceId)

        val loginInfo = LoginInfo()
        loginInfo.registrationTime = datatypeFactory.newXMLGregorianCalendar(GregorianCalendar())
        val timeToLive = TimeDuration()
        timeToLive.microSeconds = 1_800_000_000L  // 30 minutes
        // Optional XML elements are set through ObjectFactory, which wraps the value in the
        // JAXBElement the generated setter expects.
        loginInfo.timeToLive = objectFactory.createLoginInfoTimeToLive(timeToLive)
        loginInfo.token = objectFactory.createLoginInfoToken(token)
        return loginInfo
    }

    override fun logout(instanceId: String?, currentToken: String?) {
        // A null token is skipped; a token not in the collection is simply not found.
        if (currentToken != null) model.activeTokens.remove(currentToken)
    }

    override fun getVersion(): Int = 20

    override fun getConfiguration(token: String?): ConfigurationInfo {
        // Copies the cameras while holding the list's monitor, so the loop below reads a fixed
        // snapshot without keeping the lock.
        val cameras = synchronized(model.cameras) { model.cameras.toList() }

        val arrayOfCameraInfo = ArrayOfCameraInfo()
        for (cam in cameras) {
            val ci = CameraInfo()
            ci.deviceId = cam.deviceId
            ci.name = objectFactory.createDeviceInfoName(cam.name)
            arrayOfCameraInfo.cameraInfo.add(ci)
        }

        val recorder = RecorderInfo()
        // A constant ID makes every call report the same single recorder.
        recorder.recorderId = "{00000000-0000-0000-0000-000000000001}"
        recorder.name = objectFactory.createRecorderInfoName("Sim Recorder")
        recorder.cameras = objectFactory.createRecorderInfoCameras(arrayOfCameraInfo)

        val recorders = ArrayOfRecorderInfo()
        recorders.recorderInfo.add(recorder)

        val configInfo = ConfigurationInfo()
        configInfo.recorders = objectFactory.createConfigurationInfoRecorders(recorders)
        configInfo.serverDescription = objectFactory.createConfigurationInfoServerDescription("Milestone Sim")
        return configInfo
    }
}

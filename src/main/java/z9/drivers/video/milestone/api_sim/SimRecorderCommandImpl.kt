/*
 * Overrides two operations of the generated SOAP class: getVersion answers 20, and ptzMoveRelative
 * only logs the device id with its movement and speed pairs.
 */
package z9.drivers.video.milestone.api_sim

import net.videoos._2.xprotectcsrecordercommand.PTZArgs
import net.videoos._2.xprotectcsrecordercommand.PTZPairDouble
import net.videoos._2.xprotectcsrecordercommand.RecorderCommandServiceSoapImpl

import org.apache.logging.log4j.LogManager

/**
 * Simulated RecorderCommandService: it has no cameras to move, so a PTZ move is only logged.
 */
internal class SimRecorderCommandImpl : RecorderCommandServiceSoapImpl() {

    companion object {
        private val logger = LogManager.getLogger(SimRecorderCommandImpl::class.java)
    }

    override fun getVersion(): Int = 20

    override fun ptzMoveRelative(token: String?, deviceId: String?, ptzArgs: PTZArgs?) {
        logger.info(
            "Sim PTZMoveRelative: deviceId={} movement={} speed={}",
            deviceId, pairsToString(ptzArgs?.movement), pairsToString(ptzArgs?.speed),
        )
    }

    /**
     * Each pair prints as name=value inside brackets; a null list, or null ptzArgs, prints as [].
     */
    private fun pairsToString(pairs: List<PTZPairDouble>?) =
        pairs.orEmpty().joinToString(prefix = "[", postfix = "]") { "${it.name}=${it.value}" }
}

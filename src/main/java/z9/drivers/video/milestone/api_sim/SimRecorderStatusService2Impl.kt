/*
 * Overrides only getVersion and answers 20, like the recorder command simulator; the facade test
 * asserts that value.
 */
package z9.drivers.video.milestone.api_sim

import net.videoos._2.xprotectcsrecorderstatus2.RecorderStatusService2Soap12Impl

/**
 * Simulated RecorderStatusService2 of a corporate recorder (SOAP 1.2).
 */
internal class SimRecorderStatusService2Impl : RecorderStatusService2Soap12Impl() {

    override fun getVersion(): Int = 20
}

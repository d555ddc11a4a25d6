package z9.drivers.video.milestone.api_sim

/**
 * Any value not above zero disables a port, not only -1. By default only HTTP SOAP on 4392 is
 * enabled.
 */
data class MilestoneApiSimConfig @JvmOverloads constructor(
    /** Port for HTTP SOAP endpoints. -1 = disabled. */
    var listenPort: Int = 4392,
    /** Port for HTTPS SOAP endpoints. -1 = disabled. */
    var httpsListenPort: Int = -1,
    /** Port for HTTPS Milestone Corporate-compatible recorder-services endpoints. -1 = disabled. */
    var corporateRecorderHttpsPort: Int = -1,
    /** Port for HTTP Milestone Mobile Server endpoint. -1 = disabled. */
    var mobileServerPort: Int = -1,
    /** Port for HTTPS Milestone Mobile Server endpoint. -1 = disabled. */
    var mobileServerHttpsPort: Int = -1,
    var validUsername: String = "admin",
    var validPassword: String = "testpass",
)

package z9.drivers.video.milestone.api_sim

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * The in-memory state that feeds every simulated service.
 */
class MilestoneApiSimModel {
    /** Thread-safe; a reader that iterates it holds its lock, as in synchronized(model.cameras). */
    val cameras: MutableList<SimMilestoneCamera> = Collections.synchronizedList(mutableListOf())

    /** Tokens handed out by Login and not yet dropped by Logout. */
    val activeTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
}

/**
 * A camera of the simulated installation.
 */
data class SimMilestoneCamera(val deviceId: String, val name: String)

package z9.drivers.video.milestone;

/**
 * The recorder status thread that a {@link MilestoneServiceFacade} is held by. The facade only stores it.
 */
public class MilestoneRecorderStatusThread {
}

package z9.drivers.video.milestone.central;

/**
 * The connection to Milestone Central that a {@code MilestoneServiceFacade} is held by. The facade only stores it.
 */
public class CentralConnection {
}

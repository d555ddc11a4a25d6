/*
 * Runs one session through MilestoneServiceFacade from the command line: non-corporate, plain
 * HTTP, fixed credentials, with recorder commands sent to the same port as the login. It prints
 * each camera's id and name, pans the first camera by 10, then renews the login and logs out. With
 * no cameras it stops at cameras[0] with ArrayIndexOutOfBoundsException.
 */
package z9.drivers.video.milestone;

import net.videoos._2.xprotectcsservercommand.CameraInfo;

/**
 * A caller's part, against a running simulator: log in, list the cameras, move the first one, renew the login and
 * log out. Arguments: host port (the simulator's HTTP SOAP port). The README shows the command that runs it.
 */
public class MilestoneFacadeExample {

  public static void main(String[] args) throws Exception {
    String host = args[0];
    int port = Integer.parseInt(args[1]);
    MilestoneServiceFacade.ConnectionParams params =
        new MilestoneServiceFacade.ConnectionParams(false, host, port, "admin", "testpass", false);
    params.recorderCommandServicePortNum = port;
    MilestoneServiceFacade facade = new MilestoneServiceFacade(params);

    facade.login();
    CameraInfo[] cameras = facade.getCameras();
    for (CameraInfo camera : cameras) {
      System.out.println(camera.getDeviceId() + "  " + camera.getName().getValue());
    }
    facade.ptzMoveRelative(cameras[0].getDeviceId(), MilestoneServiceFacade.PAN, 10);
    facade.renewLogin();
    facade.logout();
  }
}

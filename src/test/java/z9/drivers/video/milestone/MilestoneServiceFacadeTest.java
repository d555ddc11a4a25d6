/*
 * Starts one simulator for the whole class, on three ports found free just before, with both
 * mobile ports set to -1 and a shared model holding two cameras. Each test builds its own facade
 * and checks the server side by looking straight into the model's active tokens. The system info
 * test runs its own throwaway HTTP and HTTPS servers, and the generic event test uses a bare
 * ServerSocket. The last test calls the facade's formatters without any network.
 */
package z9.drivers.video.milestone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.xml.datatype.DatatypeFactory;

import net.videoos._2.xprotectcsrecordercommand.SequenceEntry;
import net.videoos._2.xprotectcsrecorderstatus2.CameraDeviceStatus;
import net.videoos._2.xprotectcsrecorderstatus2.EventStatus;
import net.videoos._2.xprotectcsservercommand.CameraInfo;
import net.videoos._2.xprotectcsservercommand.LoginInfo;
import net.videoos._2.xprotectcsservercommand.ObjectFactory;
import net.videoos._2.xprotectcsservercommand.TimeDuration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import z9.drivers.video.milestone.MilestoneServiceFacade.ConnectionParams;
import z9.drivers.video.milestone.api_sim.MilestoneApiSim;
import z9.drivers.video.milestone.api_sim.MilestoneApiSimConfig;
import z9.drivers.video.milestone.api_sim.MilestoneApiSimKt;
import z9.drivers.video.milestone.api_sim.MilestoneApiSimModel;
import z9.drivers.video.milestone.api_sim.SimMilestoneCamera;

/**
 * The facade against the simulator, both over loopback on free ports.
 */
class MilestoneServiceFacadeTest {

  /**
   * Shared by every test, so token checks test membership in the set, never its size.
   */
  private static final MilestoneApiSimModel model = new MilestoneApiSimModel();
  private static int soapPort;
  private static int soapHttpsPort;
  private static int corporateRecorderHttpsPort;
  private static MilestoneApiSim sim;

  @BeforeAll
  static void startSimulator() throws IOException {
    soapPort = freePort();
    soapHttpsPort = freePort();
    corporateRecorderHttpsPort = freePort();
    model.getCameras().add(new SimMilestoneCamera("cam-1", "Front Door"));
    model.getCameras().add(new SimMilestoneCamera("cam-2", "Lobby"));
    // The last two arguments are the mobile ports, where the mobile test puts its own; -1 keeps
    // those listeners off.
    sim = new MilestoneApiSim(
        new MilestoneApiSimConfig(soapPort, soapHttpsPort, corporateRecorderHttpsPort, -1, -1), model);
    sim.start();
  }

  @AfterAll
  static void stopSimulator() {
    sim.stop();
  }

  static int freePort() throws IOException {
    // Port 0 asks the OS for a free ephemeral port; closing the socket releases it so the
    // simulator can bind it.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  private static MilestoneServiceFacade loggedInNonCorporate() throws Exception {
    ConnectionParams params = new ConnectionParams(false, "localhost", soapPort, "admin", "testpass", false);
    // Recorder commands go to the same SOAP port as the login service.
    params.recorderCommandServicePortNum = soapPort;
    MilestoneServiceFacade facade = new MilestoneServiceFacade(params);
    facade.login();
    return facade;
  }

  @Test
  void loginRenewAndLogoutKeepTheTokenInStepWithTheServer() throws Exception {
    MilestoneServiceFacade facade = loggedInNonCorporate();
    String first = facade.getToken();
    assertTrue(model.getActiveTokens().contains(first));
    // 1_800_000_000 microseconds is 1800 seconds, a thirty-minute time to live.
    assertEquals(1_800_000_000L, facade.getLoginInfo().getTimeToLive().getValue().getMicroSeconds());

    facade.renewLogin();
    String renewed = facade.getToken();
    // Renewal must yield a new token that the model holds; whether the first token is dropped is
    // not checked.
    assertNotEquals(first, renewed);
    assertTrue(model.getActiveTokens().contains(renewed));

    facade.logout();
    // Logout leaves an empty string, not null, and the model no longer holds the token.
    assertEquals("", facade.getToken());
    assertFalse(model.getActiveTokens().contains(renewed));
  }

  @Test
  void getCamerasReturnsEveryCameraOfTheConfiguration() throws Exception {
    CameraInfo[] cameras = loggedInNonCorporate().getCameras();
    // assertArrayEquals compares by position, so the facade must keep the model's order, cam-1
    // before cam-2. The name comes wrapped, hence getValue.
    assertArrayEquals(new String[] {"cam-1:Front Door", "cam-2:Lobby"},
        Arrays.stream(cameras).map(c -> c.getDeviceId() + ":" + c.getName().getValue()).toArray());
  }

  @Test
  void ptzMoveRelativeOnOneAndTwoAxes() throws Exception {
    MilestoneServiceFacade facade = loggedInNonCorporate();
    // The simulator only logs the move, so these pass when both calls are sent without error: a
    // pan of 5, then a tilt of -3 with a zoom of 2 in one call.
    facade.ptzMoveRelative("cam-1", MilestoneServiceFacade.PAN, 5);
    facade.ptzMoveRelative("cam-1", MilestoneServiceFacade.TILT, -3, MilestoneServiceFacade.ZOOM, 2);
  }

  @Test
  void corporateLoginOverHttpsAlsoConnectsRecorderStatusService2() throws Exception {
    ConnectionParams params = new ConnectionParams(true, "localhost", soapHttpsPort, corporateRecorderHttpsPort,
        "DOMAIN\\admin", "testpass", true);
    params.recorderCommandServicePortNum = corporateRecorderHttpsPort;
    MilestoneServiceFacade facade = new MilestoneServiceFacade(params);
    facade.login();
    // Corporate login installs the facade's NtlmAuthenticator as the JVM-wide default, which is
    // global state that outlives this facade.
    assertInstanceOf(MilestoneServiceFacade.NtlmAuthenticator.class, Authenticator.getDefault());
    assertTrue(model.getActiveTokens().contains(facade.getToken()));
    // Both recorder services answer version 20, the value each simulated implementation returns.
    assertEquals(20, facade.getRecorderStatusServicePort().getVersion());
    assertEquals(20, facade.getRecorderCommandServicePort().getVersion());

    // a second corporate facade, to another host: each host is answered with its own facade's credentials only
    ConnectionParams other = new ConnectionParams(true, "127.0.0.1", soapHttpsPort, corporateRecorderHttpsPort,
        "OTHER\\operator", "otherpass", true);
    other.recorderCommandServicePortNum = corporateRecorderHttpsPort;
    new MilestoneServiceFacade(other).login();
    // After the second login the default Authenticator still answers localhost with the first
    // facade's user, so the second login did not displace the first host's credentials.
    assertEquals("DOMAIN\\admin", Authenticator.requestPasswordAuthentication("localhost", null,
        corporateRecorderHttpsPort, "https", "", "NTLM").getUserName());
    assertEquals("OTHER\\operator", Authenticator.requestPasswordAuthentication("127.0.0.1", null,
        corporateRecorderHttpsPort, "https", "", "NTLM").getUserName());
    // A host that no facade logged in to gets null, so no credentials are offered there.
    assertNull(Authenticator.requestPasswordAuthentication("elsewhere", null, 443, "https", "", "NTLM"));
  }

  /**
   * Non-corporate over HTTP with Basic credentials at /systeminfo.xml; corporate over HTTPS (a self-signed
   * certificate that the JVM trusts) at /rcserver/systeminfo.xml, refused under a host name that it doesn't hold.
   */
  @Test
  void getSystemInfoDecodesTheDocumentOfEachInstallation() throws Exception {
    HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    http.createContext("/systeminfo.xml", exchange -> {
      // The first request, which has no credentials, gets a 401 with a Basic challenge, so the
      // facade's client must answer the challenge and resend.
      if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"sim\"");
        exchange.sendResponseHeaders(401, -1);
      } else {
        // The resent request must carry exactly this Basic value for the facade's user name and
        // password.
        assertEquals("Basic YWRtaW46dGVzdHBhc3M=", exchange.getRequestHeaders().getFirst("Authorization"));
        // The unmapped element checks that decoding ignores unknown elements instead of failing.
        respond(exchange, "<methodresponse><GetSystemInfoResult>true</GetSystemInfoResult>"
            + "<unmapped>x</unmapped></methodresponse>");
      }
    });
    SSLContext ssl = SSLContext.getInstance("TLS");
    // Uses the simulator's key managers, so this server presents the same certificate as the
    // simulator.
    ssl.init(MilestoneApiSimKt.simKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress(0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https.createContext("/rcserver/systeminfo.xml", exchange -> respond(exchange,
        "<methodresponse><GetSystemInfoResult>false</GetSystemInfoResult></methodresponse>"));
    http.start();
    https.start();
    try {
      assertTrue(new MilestoneServiceFacade(false, "localhost", http.getAddress().getPort(), "admin", "testpass",
          false).getSystemInfo().isGetSystemInfoResult());
      // This server answers false where the HTTP one answers true, so assertFalse proves the
      // corporate facade reached the HTTPS path.
      assertFalse(new MilestoneServiceFacade(true, "localhost", https.getAddress().getPort(), "admin", "testpass",
          true).getSystemInfo().isGetSystemInfoResult());
      // Only an SSLException satisfies the assertion; a connection error of any other type fails
      // the test.
      assertThrows(SSLException.class, () -> new MilestoneServiceFacade(true, "127.0.0.2",
          https.getAddress().getPort(), "admin", "testpass", true).getSystemInfo());
    } finally {
      http.stop(0);
      https.stop(0);
    }
  }

  private static void respond(com.sun.net.httpserver.HttpExchange exchange, String body) throws IOException {
    // The length sent is the UTF-8 byte count, and close ends the exchange.
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  @Test
  void sendGenericEventDeliversTheBytesToTheGenericEventsPort() throws Exception {
    try (ServerSocket listener = new ServerSocket(0)) {
      ConnectionParams params = new ConnectionParams(false, "localhost", soapPort, "admin", "testpass", false);
      // Only the generic events port is set and no login happens, so sending needs no session.
      params.genericEventsPortNum = listener.getLocalPort();
      // The send may finish before accept, because the listener's backlog queues the connection
      // and the bytes wait in the socket buffer.
      new MilestoneServiceFacade(params).sendGenericEvent("Door forced".getBytes(StandardCharsets.UTF_8));
      try (Socket accepted = listener.accept(); InputStream in = accepted.getInputStream()) {
        // readAllBytes returns only at end of stream, so this completes only if the facade closes
        // its socket after writing.
        assertEquals("Door forced", new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
  }

  @Test
  void formattersShowTheFieldsAndMaskTheSecrets() throws Exception {
    ObjectFactory factory = new ObjectFactory();
    DatatypeFactory datatypes = DatatypeFactory.newInstance();
    TimeDuration ttl = new TimeDuration();
    ttl.setMicroSeconds(1_800_000_000L);
    LoginInfo loginInfo = new LoginInfo();
    loginInfo.setToken(factory.createLoginInfoToken("secret-token"));
    loginInfo.setRegistrationTime(datatypes.newXMLGregorianCalendar("2026-01-02T03:04:05Z"));
    loginInfo.setTimeToLive(factory.createLoginInfoTimeToLive(ttl));
    // The token is masked while the other fields print as set; timeToLiveLimited is never set and
    // shows false.
    assertEquals("LoginInfo [token=********, registrationTime=2026-01-02T03:04:05Z, "
            + "timeToLive=TimeDuration [microSeconds=1800000000], timeToLiveLimited=false]",
        MilestoneServiceFacade.loginInfoToString(loginInfo));

    // No generic events port is passed, yet the expected text shows 1234; the password is masked
    // like the token.
    ConnectionParams params = new ConnectionParams(true, "vms", 443, 7563, "admin", "secret-password", true);
    assertEquals("ConnectionParams [corporate=true, address=vms, portNum=443, useHttps=true, "
        + "recorderStatusServicePortNum=7563, genericEventsPortNum=1234, username=admin, password=********]",
        params.toString());

    CameraDeviceStatus status = new CameraDeviceStatus();
    status.setDeviceId("cam-1");
    status.setRecording(true);
    // Unset flags print false, and the expected text ends with a comma and a space before the
    // bracket, so the separator output is pinned too.
    assertEquals("CameraDeviceStatus [motion=false, recording=true, dbMoveInProgress=false, errorOverflow=false, "
            + "errorWritingGop=false, dbRepairInProgress=false, deviceId=cam-1, isChange=false, enabled=false, "
            + "started=false, error=false, errorNotLicensed=false, errorNoConnection=false, ]",
        MilestoneServiceFacade.cameraDeviceStatusToString(status));

    EventStatus event = new EventStatus();
    event.setEventId("ev-1");
    event.setTime(datatypes.newXMLGregorianCalendar("2026-01-02T03:04:05Z"));
    assertEquals("EventStatus [eventId=ev-1, time=2026-01-02T03:04:05Z]",
        MilestoneServiceFacade.eventStatusToString(event));

    SequenceEntry entry = new SequenceEntry();
    entry.setTimeBegin(datatypes.newXMLGregorianCalendar("2026-01-02T03:04:05Z"));
    entry.setTimeEnd(datatypes.newXMLGregorianCalendar("2026-01-02T03:05:05Z"));
    assertEquals("SequenceEntry [timeBegin=2026-01-02T03:04:05Z, timeEnd=2026-01-02T03:05:05Z]",
        MilestoneServiceFacade.sequenceEntryToString(entry));
  }
}

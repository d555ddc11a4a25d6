/*
 * Wraps the management, recorder status and recorder command SOAP services of one XProtect
 * installation, plus its systeminfo.xml HTTP endpoint and its generic-event TCP port, behind one
 * object tied to a single ConnectionParams. login must run first: it builds each service port,
 * points it at a URL built from the parameters, and stores the session token that later calls read
 * through getToken. The token and loginInfo are shared state guarded by tokenGuard, so renewLogin
 * and logout swap them atomically while PTZ and configuration calls read them. Corporate
 * installations differ in how credentials travel (NTLM through a JVM-wide Authenticator versus
 * per-request username and password), in which extra port is set up, and in the systeminfo path.
 */
package z9.drivers.video.milestone;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.ws.BindingProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import net.jcip.annotations.GuardedBy;
import net.videoos._2.xprotectcsrecordercommand.PTZArgs;
import net.videoos._2.xprotectcsrecordercommand.PTZPairDouble;
import net.videoos._2.xprotectcsrecordercommand.RecorderCommandService;
import net.videoos._2.xprotectcsrecordercommand.RecorderCommandServiceSoap;
import net.videoos._2.xprotectcsrecordercommand.SequenceEntry;
import net.videoos._2.xprotectcsrecorderstatus2.CameraDeviceStatus;
import net.videoos._2.xprotectcsrecorderstatus2.EventStatus;
import net.videoos._2.xprotectcsrecorderstatus2.RecorderStatusService2;
import net.videoos._2.xprotectcsrecorderstatus2.RecorderStatusService2Soap;
import net.videoos._2.xprotectcsservercommand.CameraInfo;
import net.videoos._2.xprotectcsservercommand.ConfigurationInfo;
import net.videoos._2.xprotectcsservercommand.IServerCommandService;
import net.videoos._2.xprotectcsservercommand.LoginInfo;
import net.videoos._2.xprotectcsservercommand.ServerCommandService;
import net.videoos._2.xprotectcsservercommand.TimeDuration;

import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.logging.log4j.Logger;

import z9.drivers.video.milestone.central.CentralConnection;
import z9.drivers.video.milestone.systeminfo.SystemInfoIO;
import z9.drivers.video.milestone.systeminfo.SystemInfoMethodResponse;
import z9.obfuscation.Obfuscate;
import z9.util.TrustingSSLSocketFactory;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * A wrapper on top of the Milestone XProtect Automation APIs, which come from various auto-generated JAX-WS SOAP Java clients.
 */
@Obfuscate
public class MilestoneServiceFacade {

  private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(MilestoneServiceFacade.class,
      "z9.drivers.video.milestone", "MilestoneServiceFacade");

  /**
   * A TimeDuration reports its length as microSeconds, so at this factor a value of 60_000_000 is
   * 60 seconds.
   */
  public static final int MICROSECONDS_PER_SECOND = 1_000_000;

  /**
   * Number of seconds before expected token expiration that the driver will attempt to renew login via
   * {@link #renewLogin()}.
   */
  public static final int RENEW_LOGIN_SECONDS_BEFORE_EXPIRATION = 30;

  /**
   * Read only by acceptSelfSignedCertificates; while it is false that method returns before
   * touching any request context.
   */
  private static final boolean ACCEPT_SELF_SIGNED_CERTIFICATES = false;

  public static final String RECORDING_SEQUENCE_GUID = "AE5B7F16-D07A-4bc3-8304-C3A6DD65EFC6";

  /**
   * Set once in the constructor to "[" + address + "] " and put in front of every log line, so
   * entries from several facades in one log can be told apart.
   */
  final String logPrefix;

  /**
   * Used for communication with Milestone.
   */
  @Obfuscate
  public static class ConnectionParams {
    public static final int DEFAULT_HTTP_PORT_NUM = 80;
    public static final int DEFAULT_HTTPS_PORT_NUM = 443;
    public static final int DEFAULT_RECORDER_STATUS_SERVICE_PORT_NUM = 7563;
    public static final int DEFAULT_RECORDER_COMMAND_SERVICE_PORT_NUM_NON_CORPORATE = 80;
    public static final int DEFAULT_RECORDER_COMMAND_SERVICE_PORT_NUM_CORPORATE = 7563;
    public static final int DEFAULT_GENERIC_EVENTS_PORT_NUM = 1234;

    /**
     * Selects NTLM authentication through the default Authenticator, the extra
     * RecorderStatusService2 port, recorder command port 7563 instead of 80, and the /rcserver
     * systeminfo path.
     */
    public boolean corporate;
    public String address;
    /**
     * Port for the management service and for systeminfo.xml; the recorder ports below are
     * separate.
     */
    public int portNum = DEFAULT_HTTPS_PORT_NUM;
    public int recorderStatusServicePortNum = DEFAULT_RECORDER_STATUS_SERVICE_PORT_NUM;
    /**
     * Only the argument constructors derive this from corporate; the no-argument constructor
     * leaves it at zero unless the caller assigns it.
     */
    public int recorderCommandServicePortNum;
    /**
     * Not set by any constructor, so it stays at 1234 unless assigned directly; sendGenericEvent
     * opens its socket on this port.
     */
    public int genericEventsPortNum = DEFAULT_GENERIC_EVENTS_PORT_NUM;
    public String username;
    public String password;
    public boolean useHttps;

    public ConnectionParams() {
    }

    // all args ctor
    public ConnectionParams(boolean corporate, String address, int portNum, int recorderStatusServicePortNum,
        String username, String password, boolean useHttps) {
      // Unlike the six-argument constructor, this one takes an explicit recorder status port,
      // while the recorder command port is still derived from corporate: true gives 7563, false
      // gives 80.
      super();
      this.corporate = corporate;
      this.address = address;
      this.portNum = portNum;
      this.recorderStatusServicePortNum = recorderStatusServicePortNum;
      this.recorderCommandServicePortNum =
          corporate ? DEFAULT_RECORDER_COMMAND_SERVICE_PORT_NUM_CORPORATE
              : DEFAULT_RECORDER_COMMAND_SERVICE_PORT_NUM_NON_CORPORATE;
      this.username = username;
      this.password = password;
      this.useHttps = useHttps;
    }

    /**
     * recorderStatusServicePortNum and genericEventsPortNum keep their field defaults of 7563 and
     * 1234 here.
     */
    public ConnectionParams(boolean corporate, String address, int portNum, String username, String password,
        boolean useHttps) {
      this.corporate = corporate;
      this.address = address;
      this.portNum = portNum;
      this.username = username;
      this.password = password;
      this.recorderCommandServicePortNum =
          corporate ? DEFAULT_RECORDER_COMMAND_SERVICE_PORT_NUM_CORPORATE
              : DEFAULT_RECORDER_COMMAND_SERVICE_PORT_NUM_NON_CORPORATE;
      this.useHttps = useHttps;
    }

    /**
     * Null address and username are left out entirely, and a non-null password is always written
     * as asterisks so the string can go to logs.
     */
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("ConnectionParams [corporate=");
      builder.append(corporate);
      builder.append(", ");
      if (address != null) {
        builder.append("address=");
        builder.append(address);
        builder.append(", ");
      }
      builder.append("portNum=");
      builder.append(portNum);
      builder.append(", useHttps=");
      builder.append(useHttps);
      builder.append(", recorderStatusServicePortNum=");
      builder.append(recorderStatusServicePortNum);
      builder.append(", genericEventsPortNum=");
      builder.append(genericEventsPortNum);
      builder.append(", ");
      if (username != null) {
        builder.append("username=");
        builder.append(username);
        builder.append(", ");
      }
      if (password != null) {
        builder.append("password=");
        builder.append("********");
      }
      builder.append("]");
      return builder.toString();
    }

  }

  /**
   * The connection parameters that were used to initialize this Facade. This must remain immutable. If the username,
   * password, any
   * other connection parameters change, then the Facade should be replaced with a new one.
   */
  private final ConnectionParams connectionParams;

  /**
   * This field and the port fields below stay null until login runs; getters return whatever is
   * there at the time.
   */
  private ServerCommandService serverCommandService;

  /**
   * Used to perform login, renewLogin, logout and to retrieve the configuration (cameras).
   *
   * @see #logout()
   */
  private IServerCommandService serverCommandServicePort;

  private RecorderStatusService2 recorderStatusService;

  /**
   * Set only for corporate installations, so for non-corporate ones getRecorderStatusServicePort
   * returns null even after login.
   */
  private RecorderStatusService2Soap recorderStatusServicePort;

  private RecorderCommandService recorderCommandService;

  private RecorderCommandServiceSoap recorderCommandServicePort;

  private CentralConnection centralConnection;

  private MilestoneRecorderStatusThread recorderStatusThread;

  /**
   * Fresh random value on each login and passed unchanged to renewLogin and logout, which pair it
   * with the token; logout resets it to null.
   */
  private UUID uuid;

  /**
   * One lock covers both loginInfo and token so a reader never sees a token that does not match
   * the loginInfo it came from.
   */
  private final Object tokenGuard = new Object();

  @GuardedBy("tokenGuard")
  private LoginInfo loginInfo;

  /**
   * Empty before login and after logout; login sends an empty token, while renewLogin sends the
   * current one.
   */
  @GuardedBy("tokenGuard")
  private String token = "";

  /**
   * Instantiated systeminfo.xml deserializer. Can stay instantiated.
   */
  private final SystemInfoIO systemInfoIO = new SystemInfoIO();

  /**
   * These strings are used as the axis names of the PTZPairDouble entries built by
   * ptzMoveRelative.
   */
  public static final String PAN = "pan";
  public static final String TILT = "tilt";
  public static final String ZOOM = "zoom";

  /** Property name for 'disable JAXWS hostname verifier when using HTTPS connection to WSDL URL */
  private static final String JAXWS_HOSTNAME_VERIFIER =
      "com.sun.xml.internal.ws.transport.https.client.hostname.verifier";

  // Property name for 'passing an instance of javax.net.ssl.SSLSocketFactory to be used when creating
  // SSLSocket'
  private static final String JAXWS_SSL_SOCKET_FACTORY =
      "com.sun.xml.internal.ws.transport.https.client.SSLSocketFactory";

  /**
   * Constructs a Facade and initializes core connection parameters.
   */
  public MilestoneServiceFacade(boolean corporate, String address, int portNum, String username,
      String password, boolean useHttps) {
    this(new ConnectionParams(corporate, address, portNum, username, password, useHttps));
  }

  /**
   * Constructs a Facade and uses the provided ConnectionParams object for the connection parameters.
   */
  public MilestoneServiceFacade(@NonNull ConnectionParams connectionParams) {
    this.connectionParams = connectionParams;
    // Derived from address before any other use, so address should be set in the ConnectionParams
    // passed in.
    logPrefix = "[" + this.connectionParams.address + "] ";
  }

  public String getServerCommandServiceUrl() {
    // Obtain URL for communicating with Milestone Central (ManagementServer)
    if (connectionParams.corporate) {
      return (connectionParams.useHttps ? "https" : "http") + "://" + connectionParams.address + ":"
          + connectionParams.portNum
          + "/ManagementServer/ServerCommandService.svc";
    } else {
      return (connectionParams.useHttps ? "https" : "http") + "://" + connectionParams.address + ":"
          + connectionParams.portNum
          + "/ManagementServer/ServerCommandService.svc";
    }
  }

  /**
   * Logs into the Management Server and establishes ServerCommandService and RecorderCommandService ports.
   * <p>
   * This establishes connectivity to Management Server / Milestone Central - the original source of truth for a given
   * Milestone installation containing
   * Cameras, Recorders, etc.
   * <p>
   * For corporate installations the RecorderStatusService2 port is established as well.
   */
  public void login() throws Exception {
    // Obtain URL for communicating with Milestone Central (ManagementServer)
    String serverCommandServiceUrl = getServerCommandServiceUrl();

    // Steps run in a fixed order: the management login must succeed before the recorder ports are
    // built, since an exception thrown here leaves the recorder ports untouched from any earlier
    // call.
    if (logger.isDebugEnabled()) {
      logger.debug(logPrefix + "login: " + "serverCommandServiceUrl=" + serverCommandServiceUrl);
    }

    // Autogenerate a unique identifier for authentication
    this.uuid = UUID.randomUUID();

    if (logger.isDebugEnabled()) {
      logger.debug(logPrefix + "uuid: " + this.uuid);
    }

    // synchronize while token is input and output
    synchronized (tokenGuard) {
      if (logger.isDebugEnabled()) {
        logger.debug(logPrefix + "login: Connecting to ServerCommandService");
      }

      // A new service and port are built on every login, so settings from a previous login do not
      // carry over to the new binding.
      serverCommandService = new ServerCommandService();
      serverCommandServicePort = serverCommandService.getBasicHttpBindingIServerCommandService();
      BindingProvider bindingProvider = (BindingProvider) serverCommandServicePort;
      // The endpoint is overridden on the request context, so the address baked into the generated
      // client is never used for calls.
      bindingProvider.getRequestContext()
          .put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, serverCommandServiceUrl);
      acceptSelfSignedCertificates(bindingProvider);

      if (this.connectionParams.corporate) {
        // NTLM credentials are supplied through the default Authenticator
        final NtlmAuthenticator authenticator = new NtlmAuthenticator(this.connectionParams.address,
            this.connectionParams.username, this.connectionParams.password);

        // Authenticator.setDefault is JVM-wide; the NtlmAuthenticator map keyed by host keeps
        // other facades' hosts answering with their own credentials.
        Authenticator.setDefault(authenticator);
        // authenticator now sets the user and password
      } else {
        // not corporate - explicitly set the username and password
        bindingProvider.getRequestContext()
            .put(BindingProvider.USERNAME_PROPERTY, this.connectionParams.username);
        bindingProvider.getRequestContext()
            .put(BindingProvider.PASSWORD_PROPERTY, this.connectionParams.password);
      }

      // The empty second argument starts a new session; renewLogin reuses this uuid with the
      // current token instead.
      this.loginInfo = serverCommandServicePort.login(this.uuid.toString(), "");
      logger.info(logPrefix + "login: " + loginInfoToString(this.loginInfo));
      // Token and loginInfo are written inside the same lock so getToken and getLoginInfo never
      // observe a half-finished login.
      token = this.loginInfo.getToken().getValue();
      logger.info(logPrefix + "login: token=********");

    }

    if (this.connectionParams.corporate) {
      // recorder status service only for corporate - not isolated
      if (logger.isDebugEnabled()) {
        logger.debug(logPrefix + "login: Connecting to RecorderStatusService2");
      }
      // Built outside tokenGuard because it needs no token; its getVersion call below is the first
      // request on this port and fails login if the service cannot be reached.
      recorderStatusService = new RecorderStatusService2();
      recorderStatusServicePort = recorderStatusService.getRecorderStatusService2Soap12();
      BindingProvider bindingProvider = (BindingProvider) recorderStatusServicePort;
      acceptSelfSignedCertificates(bindingProvider);

      bindingProvider.getRequestContext()
          .put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
              (this.connectionParams.useHttps ? "https" : "http") + "://" +
                  this.connectionParams.address +
                  ":" + this.connectionParams.recorderStatusServicePortNum
                  + "/recorderstatusservice/recorderstatusservice2.asmx");
      logger.info(
          logPrefix + "login: RecorderStatusService2 Version: " + recorderStatusServicePort.getVersion());
    }

    if (logger.isDebugEnabled()) {
      logger.debug(logPrefix + "login: Connecting to RecorderCommandService");
    }
    // Built for every installation type; the port comes from recorderCommandServicePortNum, so a
    // non-corporate setup created with the argument constructors targets port 80.
    recorderCommandService = new RecorderCommandService();
    recorderCommandServicePort = recorderCommandService.getRecorderCommandServiceSoap();
    BindingProvider bindingProvider = (BindingProvider) recorderCommandServicePort;
    acceptSelfSignedCertificates(bindingProvider);
    bindingProvider.getRequestContext()
        .put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
            (this.connectionParams.useHttps ? "https" : "http") + "://" + this.connectionParams.address
                + ":" + this.connectionParams.recorderCommandServicePortNum
                + "/RecorderCommandService/RecorderCommandService.asmx");
    // Calling getVersion confirms reachability now instead of on the first PTZ command.
    logger.info(
        logPrefix + "login: RecorderCommandService Version: " + recorderCommandServicePort.getVersion());
  }

  /**
   * Requires a prior successful login, since it reuses serverCommandServicePort and uuid; the
   * server answers with a new token that replaces the old one under the lock, so concurrent
   * getToken callers see either the old or the new value, never a mix.
   */
  void renewLogin() {
    // login using the previous token
    // synchronize while token is input and output
    synchronized (tokenGuard) {
      logger.info(logPrefix + "renewLogin: current token=********");
      acceptSelfSignedCertificates((BindingProvider) serverCommandServicePort);
      this.loginInfo = this.serverCommandServicePort.login(this.uuid.toString(), token);
      logger.info(logPrefix + "renewLogin: result=" + loginInfoToString(this.loginInfo));
      token = this.loginInfo.getToken().getValue();
      logger.info(logPrefix + "renewLogin: new token=********");
    }
  }

  /**
   * Sends the current uuid and token, then clears loginInfo, token and uuid; a further renewLogin
   * needs a new login because uuid is then null.
   */
  void logout() {
    // synchronize while token is input and output
    synchronized (tokenGuard) {
      logger.info(logPrefix + "logout: current token=********");
      acceptSelfSignedCertificates((BindingProvider) serverCommandServicePort);
      this.serverCommandServicePort.logout(this.uuid.toString(), token);
      this.loginInfo = null;
      this.token = "";
      this.uuid = null;
    }
  }

  /**
   * Answers password challenges for every facade in the JVM: whichever instance is the installed
   * default looks up the requesting host in the shared map.
   */
  @Obfuscate
  public static class NtlmAuthenticator extends Authenticator {
    /** The default Authenticator is JVM-wide: each host is answered with the credentials of its own facade. */
    private static final Map<String, NtlmAuthenticator> byHost = new ConcurrentHashMap<>();
    private final String username;
    private final char[] password;

    /**
     * Registering here means the latest authenticator built for a host replaces any earlier one
     * for the same host key.
     */
    public NtlmAuthenticator(String host, String username, String password) {
      this.username = username;
      this.password = password.toCharArray();
      byHost.put(host, this);
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
      // Returns null when the host is unknown or the request carries no host name, which the JDK
      // treats as no credentials offered.
      final NtlmAuthenticator forHost = getRequestingHost() == null ? null : byHost.get(getRequestingHost());
      return forHost == null ? null : new PasswordAuthentication(forHost.username, forHost.password);
    }
  }

  /**
   * @return the IServerCommandService port, set after a successful call to login().
   */
  public IServerCommandService getServerCommandServicePort() {
    // Null before login; callers should not cache it across logins, because login replaces it.
    return serverCommandServicePort;
  }

  /**
   * @return the recorderStatusServicePort interface, set after a successful call to login() for corporate
   * installations only.
   */
  public RecorderStatusService2Soap getRecorderStatusServicePort() {
    return recorderStatusServicePort;
  }

  /**
   * @return the recorderCommandServicePort interface, never null, after successful call to login().
   */
  public RecorderCommandServiceSoap getRecorderCommandServicePort() {
    // Replaced on each login, so a reference kept from before a re-login points at the old
    // binding.
    return recorderCommandServicePort;
  }

  /**
   * @return the current token string, or empty if not logged in.
   */
  public String getToken() {
    // synchronize while token is output only
    synchronized (tokenGuard) {
      // Reading under the same lock as renewLogin means a caller waits out an in-progress renewal
      // rather than reading a token being replaced.
      return token;
    }
  }

  /**
   * @return the current loginInfo, or null if not logged in.
   */
  public LoginInfo getLoginInfo() {
    // synchronize while token is output only
    synchronized (tokenGuard) {
      return loginInfo;
    }
  }

  /**
   * Credentials apply to the configured address on any port, with empty workstation and domain
   * names; the preference list makes the client try NTLM first when a server offers several
   * schemes.
   */
  void setupNtlm(final DefaultHttpClient httpClient) {
    // configure NTLM
    httpClient.getAuthSchemes().register("ntlm",
        new NTLMSchemeFactory());
    httpClient.getCredentialsProvider().setCredentials(
        new AuthScope(this.connectionParams.address, AuthScope.ANY_PORT),
        new NTCredentials(this.connectionParams.username, this.connectionParams.password, "", "")  // NT workstation name, NT domain name
    );
    List<String> authpref = new ArrayList<>();
    authpref.add("NTLM");
    httpClient.getParams().setParameter("http.auth.target-scheme-pref", authpref);
    // end of NTLM configuration
  }

  /**
   * Requests systeminfo.xml from Milestone server over HTTP via a new {@link MilestoneHttpApi}.
   *
   * @return SystemInfoMethodResponse instance, possibly with GetSystemInfoResult false.
   * @throws Exception if some other low-level networking error occurs.
   */
  public SystemInfoMethodResponse getSystemInfo() throws Exception {
    // For corporate installations the HTTP API gets null credentials because authentication comes
    // from the NTLM setup on the client instead.
    final MilestoneHttpApi api =
        new MilestoneHttpApi(this.connectionParams.address, this.connectionParams.portNum,
            this.connectionParams.useHttps,
            this.connectionParams.corporate ? null : this.connectionParams.username,
            this.connectionParams.corporate ? null : this.connectionParams.password);
    // A new client is made on each call, so no connection state is shared between systeminfo
    // requests.
    DefaultHttpClient httpClient = this.getNewHttpClient();

    if (this.connectionParams.corporate) {
      setupNtlm(httpClient);
    }

    // The client must be fully configured, NTLM included, before it is bound to the API.
    api.bind(httpClient);
    String result;
    // different path for corporate
    if (this.connectionParams.corporate) {
      result = api
          .invoke((this.connectionParams.useHttps ? "https" : "http") + "://" + this.connectionParams.address
              + ":"
              + this.connectionParams.portNum + "/rcserver/systeminfo.xml");
    } else {
      result = api
          .invoke((this.connectionParams.useHttps ? "https" : "http") + "://" + this.connectionParams.address
              + ":"
              + this.connectionParams.portNum + "/systeminfo.xml");
    }
    if (logger.isDebugEnabled()) {
      logger.debug(logPrefix + "systeminfo: " + result);
    }

    // getBytes uses the platform default charset, so the decoder sees the response re-encoded in
    // that charset.
    final ByteArrayInputStream inputStream =
        new ByteArrayInputStream(result.getBytes());

    // A decode failure surfaces as an exception from this method; a server-side failure may still
    // return normally with GetSystemInfoResult false.
    return systemInfoIO.decode(inputStream);
  }

  /**
   * Retrieves array of cameras by recorder from SoapClient. An empty array constitutes
   * success - simply
   * has no cameras.
   *
   * @return array of CameraInfo instances.
   * @throws Exception on low-level networking error.
   */
  public CameraInfo[] getCameras() throws Exception {
    // Uses the current token, so it must follow login and will pick up a token renewed by
    // renewLogin.
    ConfigurationInfo milestoneConfiguration = serverCommandServicePort.getConfiguration(getToken());
    // Cameras of every recorder are flattened into one array in recorder order; for example two
    // recorders with 3 and 2 cameras give an array of 5, and a configuration with no cameras gives
    // an empty array.
    return milestoneConfiguration.getRecorders().getValue().getRecorderInfo().stream()
        .flatMap(recInfo -> recInfo.getCameras().getValue().getCameraInfo().stream())
        .toArray(CameraInfo[]::new);
  }

  /**
   * Held only for other code; nothing in this class reads it.
   */
  public CentralConnection getCentralConnection() {
    return centralConnection;
  }

  public void setCentralConnection(CentralConnection centralConnection) {
    this.centralConnection = centralConnection;
  }

  /**
   * Held only for other code; nothing in this class starts or stops it.
   */
  public MilestoneRecorderStatusThread getRecorderStatusThread() {
    return recorderStatusThread;
  }

  public void setRecorderStatusThread(MilestoneRecorderStatusThread recorderStatusThread) {
    this.recorderStatusThread = recorderStatusThread;
  }

  /**
   * Fields that are null are skipped, and the token is always masked; isTimeToLiveLimited is
   * printed unconditionally.
   */
  public static String loginInfoToString(LoginInfo loginInfo) {
    StringBuilder builder = new StringBuilder();
    builder.append("LoginInfo [");
    if (loginInfo.getToken() != null) {
      builder.append("token=");
      builder.append("********");
      builder.append(", ");
    }
    if (loginInfo.getRegistrationTime() != null) {
      builder.append("registrationTime=");
      builder.append(loginInfo.getRegistrationTime());
      builder.append(", ");
    }
    if (loginInfo.getTimeToLive() != null) {
      builder.append("timeToLive=");
      // TimeToLive is a wrapped element, so its value is unwrapped before formatting as raw
      // microseconds.
      builder.append(timeDurationToString(loginInfo.getTimeToLive().getValue()));
      builder.append(", ");
    }
    builder.append("timeToLiveLimited=");
    builder.append(loginInfo.isTimeToLiveLimited());
    builder.append("]");
    return builder.toString();
  }

  /**
   * Prints the raw microsecond count; dividing by MICROSECONDS_PER_SECOND gives seconds, for
   * example 14_400_000_000 becomes 14400.
   */
  public static String timeDurationToString(TimeDuration timeDuration) {
    StringBuilder builder = new StringBuilder();
    builder.append("TimeDuration [microSeconds=");
    builder.append(timeDuration.getMicroSeconds());
    builder.append("]");
    return builder.toString();
  }

  /**
   * Boolean flags are always printed, while deviceId and time appear only when non-null.
   */
  public static String cameraDeviceStatusToString(CameraDeviceStatus s) {
    StringBuilder builder = new StringBuilder();
    builder.append("CameraDeviceStatus [");
    builder.append("motion=");
    builder.append(s.isMotion());
    builder.append(", recording=");
    builder.append(s.isRecording());
    builder.append(", dbMoveInProgress=");
    builder.append(s.isDbMoveInProgress());
    builder.append(", errorOverflow=");
    builder.append(s.isErrorOverflow());
    builder.append(", errorWritingGop=");
    builder.append(s.isErrorWritingGop());
    builder.append(", dbRepairInProgress=");
    builder.append(s.isDbRepairInProgress());
    builder.append(", ");
    if (s.getDeviceId() != null) {
      builder.append("deviceId=");
      builder.append(s.getDeviceId());
      builder.append(", ");
    }
    builder.append("isChange=");
    builder.append(s.isIsChange());
    builder.append(", enabled=");
    builder.append(s.isEnabled());
    builder.append(", started=");
    builder.append(s.isStarted());
    builder.append(", error=");
    builder.append(s.isError());
    builder.append(", errorNotLicensed=");
    builder.append(s.isErrorNotLicensed());
    builder.append(", errorNoConnection=");
    builder.append(s.isErrorNoConnection());
    builder.append(", ");
    if (s.getTime() != null) {
      builder.append("time=");
      builder.append(s.getTime());
    }
    builder.append("]");
    return builder.toString();
  }

  /**
   * Each of the three fields is printed only when non-null, so an empty status prints as
   * "EventStatus []".
   */
  public static String eventStatusToString(EventStatus s) {
    StringBuilder builder = new StringBuilder();
    builder.append("EventStatus [");
    if (s.getEventId() != null) {
      builder.append("eventId=");
      builder.append(s.getEventId());
      builder.append(", ");
    }
    if (s.getSourceId() != null) {
      builder.append("sourceId=");
      builder.append(s.getSourceId());
      builder.append(", ");
    }
    if (s.getTime() != null) {
      builder.append("time=");
      builder.append(s.getTime());
    }
    builder.append("]");
    return builder.toString();
  }

  /**
   * Null timestamps are omitted, so an entry with only a begin time prints as "SequenceEntry
   * [timeBegin=..., ]".
   */
  public static String sequenceEntryToString(SequenceEntry e) {
    StringBuilder builder = new StringBuilder();
    builder.append("SequenceEntry [");
    if (e.getTimeBegin() != null) {
      builder.append("timeBegin=");
      builder.append(e.getTimeBegin());
      builder.append(", ");
    }
    if (e.getTimeTrigged() != null) {
      builder.append("timeTrigged=");
      builder.append(e.getTimeTrigged());
      builder.append(", ");
    }
    if (e.getTimeEnd() != null) {
      builder.append("timeEnd=");
      builder.append(e.getTimeEnd());
    }
    builder.append("]");
    return builder.toString();
  }

  /**
   * Opens a new TCP connection per event, writes the raw bytes, and reads no reply; the data is
   * logged after decoding with the platform default charset.
   */
  public void sendGenericEvent(byte[] data) throws IOException {
    logger.info(logPrefix + "sendGenericEvent: sending to " + connectionParams.address + ":"
        + connectionParams.genericEventsPortNum + ": " + new String(data));
    Socket s = new Socket(connectionParams.address, connectionParams.genericEventsPortNum);
    try {
      OutputStream os = s.getOutputStream();
      try {
        os.write(data);
        os.flush();
      } finally {
        // The stream is closed before the socket, and each close sits in its own finally so the
        // socket is closed even if writing or flushing throws.
        os.close();
      }
    } finally {
      s.close();
    }
  }

  /**
   * Sends a command to move the PTZ device identified by {@code cameraid}, in the direction specified by
   * {@code command}, by the movement quantity specified by {@code value}.
   *
   * @param cameraid the id of the PTZ device to move
   * @param command identifies the type of movement to perform on the PTZ device, possible values are
   * {@link #PAN}, {@link #TILT}, {@link #ZOOM}
   * @param value the amount of movement to perform
   */
  public void ptzMoveRelative(String cameraid, String command, int value) {
    logger.info(logPrefix + "ptzMoveRelative: cameraid=" + cameraid + " command=" + command + " value=" + value);
    // Builds one movement entry and one matching speed entry for the same axis; for example PAN
    // with value 10 yields movement [pan=10.0] and speed [pan=1.0].
    PTZArgs ptzArgs = new PTZArgs();
    PTZPairDouble pair = new PTZPairDouble();
    pair.setName(command);
    pair.setValue(value);
    ptzArgs.getMovement().add(pair);
    pair = new PTZPairDouble();
    pair.setName(command);
    pair.setValue(1.0);
    ptzArgs.getSpeed().add(pair);
    // Non-normalized, so the integer value is sent as a raw amount rather than a fraction of the
    // range.
    ptzArgs.setNormalized(false);
    // Uses the current token and the recorder command port, so it must follow login.
    recorderCommandServicePort.ptzMoveRelative(getToken(), cameraid, ptzArgs);
  }

  /**
   * Sends a command to move the PTZ device identified by {@code cameraid}, in the direction specified by both
   * {@code command1} and
   * {@code command2}, by the movement quantity specified by {@code value1} and {@code value2}. Here, both actions get
   * performed
   * simultaneously.
   *
   * @param cameraid the id of the PTZ device to move
   * @param command1 identifies the type of movement to perform on the PTZ device, possible values are
   * {@link #PAN}, {@link #TILT}, {@link #ZOOM}
   * @param value1 the amount of the first movement to perform
   * @param command2 another movement to perform, possible values are {@link #PAN}, {@link #TILT}, {@link #ZOOM}
   * @param value2 the amount of the second movement to perform
   */
  public void ptzMoveRelative(String cameraid, String command1, int value1, String command2, int value2) {
    logger.info(logPrefix + "ptzMoveRelative: " + "cameraid=" + cameraid + " command1=" + command1 + " value1="
        + value1 + " command2=" + command2 + " value2=" + value2);
    // Both axes go into one request, giving movement [command1=value1, command2=value2] and speed
    // [command1=1.0, command2=1.0], for example pan 5 and tilt -3 move together.
    PTZArgs ptzArgs = new PTZArgs();
    PTZPairDouble pair = new PTZPairDouble();
    pair.setName(command1);
    pair.setValue(value1);
    ptzArgs.getMovement().add(pair);
    pair = new PTZPairDouble();
    pair.setName(command1);
    pair.setValue(1.0);
    ptzArgs.getSpeed().add(pair);
    pair = new PTZPairDouble();
    pair.setName(command2);
    pair.setValue(value2);
    ptzArgs.getMovement().add(pair);
    pair = new PTZPairDouble();
    pair.setName(command2);
    pair.setValue(1.0);
    ptzArgs.getSpeed().add(pair);
    ptzArgs.setNormalized(false);
    recorderCommandServicePort.ptzMoveRelative(getToken(), cameraid, ptzArgs);
  }

  /**
   * Called on each binding before login, renewLogin and logout; with the constant as set it
   * returns at once and leaves the request context unchanged.
   */
  static void acceptSelfSignedCertificates(@NonNull BindingProvider bp) {
    if (!ACCEPT_SELF_SIGNED_CERTIFICATES) {
      return;
    }

    bp.getRequestContext().put(JAXWS_SSL_SOCKET_FACTORY, new TrustingSSLSocketFactory());

    final HostnameVerifier hv = new HostnameVerifier() {
      @Override
      public boolean verify(String hostname, SSLSession sslSession) {
        return true;
      }
    };

    bp.getRequestContext().put(JAXWS_HOSTNAME_VERIFIER, hv);
  }

  /**
   * Builds an HTTP/1.1 client with UTF-8 content charset and a thread-safe connection pool; the
   * scheme default ports only apply when a URL omits its port, which the URLs built here never do.
   */
  public DefaultHttpClient getNewHttpClient() {
    try {
      SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

      HttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, "UTF-8");

      SchemeRegistry registry = new SchemeRegistry();
      registry.register(
          new Scheme("http", PlainSocketFactory.getSocketFactory(), ConnectionParams.DEFAULT_HTTP_PORT_NUM));
      registry.register(new Scheme("https", sf, ConnectionParams.DEFAULT_HTTPS_PORT_NUM));

      ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

      return new DefaultHttpClient(ccm, params);
    } catch (Exception e) {
      // Any failure while building the pooled client falls back to a plain DefaultHttpClient with
      // its own defaults.
      return new DefaultHttpClient();
    }
  }

}

/*
 * Sends GET requests to one host through an Apache HttpClient that the caller supplies. The
 * constructor fixes the scheme from useHttps and keeps the credentials. bind must come before
 * invoke, because invoke uses the client that bind stores, and bind also scopes any Basic
 * credentials to this host and port.
 */
package z9.drivers.video.milestone;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import z9.obfuscation.Obfuscate;

/**
 * Plain HTTP GET requests to a Milestone server, such as systeminfo.xml, over a client that the caller prepares.
 */
@Obfuscate
public class MilestoneHttpApi {

  private final HttpHost host;
  private final String username;
  private final String password;

  /**
   * Null until bind, so calling invoke before bind throws NullPointerException.
   */
  private DefaultHttpClient httpClient;

  /**
   * @param username the HTTP Basic user name, or null where the client authenticates otherwise (NTLM).
   */
  public MilestoneHttpApi(String address, int port, boolean useHttps, String username, String password) {
    this.host = new HttpHost(address, port, useHttps ? "https" : "http");
    this.username = username;
    this.password = password;
  }

  /**
   * Uses the given client for {@link #invoke(String)}, giving it the Basic credentials for this host and port where
   * a username is set.
   */
  public void bind(DefaultHttpClient httpClient) {
    this.httpClient = httpClient;
    if (username != null) {
      // These credentials apply to this host and port only, so the same client can hold
      // credentials for other hosts.
      httpClient.getCredentialsProvider().setCredentials(new AuthScope(host),
          new UsernamePasswordCredentials(username, password));
    }
  }

  /**
   * @return the body of the response to a GET of {@code url}.
   */
  public String invoke(String url) throws IOException {
    // The status code is not checked, so a 401 or 500 reply returns its body text.
    return EntityUtils.toString(httpClient.execute(new HttpGet(url)).getEntity());
  }
}

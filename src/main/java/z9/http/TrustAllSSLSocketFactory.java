package z9.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An HttpClient 4 SSLSocketFactory that accepts any server certificate, self-signed ones included, beside those
 * of the given trust store.
 */
public class TrustAllSSLSocketFactory extends SSLSocketFactory {

  public TrustAllSSLSocketFactory(KeyStore truststore) throws GeneralSecurityException {
    super(TLS, null, null, truststore, null, (chain, authType) -> true, BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
  }
}

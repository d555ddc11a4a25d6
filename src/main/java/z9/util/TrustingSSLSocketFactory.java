/*
 * Builds, per instance, an SSLContext whose trust strategy returns true for any chain and auth
 * type, and takes that context's socket factory. Every SSLSocketFactory method is forwarded to
 * that factory unchanged. A GeneralSecurityException while building becomes an
 * IllegalStateException, so construction either yields a delegate or fails.
 */
package z9.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.ssl.SSLContexts;

/**
 * An SSLSocketFactory whose sockets accept any server certificate, self-signed ones included.
 */
public class TrustingSSLSocketFactory extends SSLSocketFactory {

  private final SSLSocketFactory delegate;

  public TrustingSSLSocketFactory() {
    try {
      // Only certificate acceptance is customised; keys and protocols come from the
      // SSLContexts.custom() defaults.
      delegate = SSLContexts.custom().loadTrustMaterial((chain, authType) -> true).build().getSocketFactory();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  /**
   * Returns an unconnected socket for the caller to connect later.
   */
  @Override
  public Socket createSocket() throws IOException {
    return delegate.createSocket();
  }

  /**
   * Layers TLS over a socket that is already connected; autoClose decides whether closing the TLS
   * socket also closes that one.
   */
  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    return delegate.createSocket(socket, host, port, autoClose);
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return delegate.createSocket(host, port);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
    return delegate.createSocket(host, port, localHost, localPort);
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return delegate.createSocket(host, port);
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
      throws IOException {
    return delegate.createSocket(address, port, localAddress, localPort);
  }
}

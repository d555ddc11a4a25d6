/*
 * A holder that cannot be instantiated, for one static set-up call that installs log4j's bridge on
 * the java.util.logging root logger.
 */
package z9.util;

import org.apache.logging.log4j.jul.Log4jBridgeHandler;

/**
 * Logging set-up shared by the programs.
 */
public final class Logging {

  private Logging() {
  }

  /**
   * Routes java.util.logging records (CXF) to log4j, in place of the JUL console handler.
   */
  public static void redirectJulLogging() {
    Log4jBridgeHandler.install(true, null, true);
  }
}

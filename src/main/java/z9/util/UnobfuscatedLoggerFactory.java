/*
 * Joins the two name strings with a dot and asks LogManager for that logger. For example,
 * ("z9.util", "Logging") yields the logger z9.util.Logging, whatever the Class argument is.
 */
package z9.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hands out loggers whose names are given as plain strings, so they stay readable after obfuscation renames the
 * classes.
 */
public final class UnobfuscatedLoggerFactory {

  private UnobfuscatedLoggerFactory() {
  }

  /**
   * @return the log4j Logger named {@code packageName.className}.
   */
  public static Logger getLogger(Class<?> clazz, String packageName, String className) {
    return LogManager.getLogger(packageName + "." + className);
  }
}

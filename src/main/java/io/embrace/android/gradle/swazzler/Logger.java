package io.embrace.android.gradle.swazzler;

import org.gradle.api.logging.Logging;

/**
 * Hands messages on to Gradle's logging, so --info shows the info level.
 */
public final class Logger {

  private final org.gradle.api.logging.Logger logger;

  private Logger(Class<?> type) {
    this.logger = Logging.getLogger(type);
  }

  public static Logger newLogger(Class<?> type) {
    return new Logger(type);
  }

  public void info(String message) {
    logger.info(message);
  }

  public void error(String message) {
    logger.error(message);
  }
}

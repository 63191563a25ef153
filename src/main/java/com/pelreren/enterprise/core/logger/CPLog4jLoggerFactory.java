package com.pelreren.enterprise.core.logger;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Makes the loggers that log4j hands out for CPLogger.
 */
public class CPLog4jLoggerFactory implements LoggerFactory {

  /**
   * log4j calls this only for a name it has no logger for yet, and keeps what it returns.
   */
  public Logger makeNewLoggerInstance(String name) {
    return new CPLogger(name);
  }
}

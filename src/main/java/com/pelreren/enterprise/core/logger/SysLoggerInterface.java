package com.pelreren.enterprise.core.logger;

/**
 * What the system and the applications call on a Costpoint logger.
 */
public interface SysLoggerInterface {

  public void info(Object message);

  public void error(Object message, Throwable t);

  public void error(Throwable t);

  public void devError(Object message, Throwable t);
}

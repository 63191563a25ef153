package com.pelreren.enterprise.core.logger;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Makes the application loggers, of the class named by setClassName, through its (String) constructor.
 */
public class AppLoggerFactory implements LoggerFactory {

  private String className;

  public void setClassName(String className) {
    this.className = className;
  }

  /**
   * setClassName must be called first. A null or unknown class, a missing (String) constructor or
   * a class that is not a Logger all end as IllegalStateException.
   */
  public Logger makeNewLoggerInstance(String name) {
    try {
      return (Logger) Class.forName(className).getConstructor(String.class).newInstance(name);
    } catch (Exception e) {
      throw new IllegalStateException("Unable to create logger " + name + " of class " + className, e);
    }
  }
}

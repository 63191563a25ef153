/*
 * Exercises the logger through each kind of call: a logger named after a class, loggers named by
 * area strings, an application logger used through LoggerInterface, an error that carries a deep
 * cause chain, and a developer error.
 */
import com.pelreren.enterprise.core.logger.CPLogger;
import com.pelreren.enterprise.system.applicationinterface.LoggerInterface;

/**
 * The application inside a server: run with -Dweblogic.Name and -Dweblogic.RootDirectory (see README).
 */
public class LoggingExample {

  public static void main(String[] args) {
    CPLogger log = CPLogger.getCPLogger(LoggingExample.class);
    log.debug("debug from the class logger");
    log.info("info from the class logger");

    CPLogger mes = CPLogger.getCPLogger("INT.MES");
    mes.info("MES message received");
    mes.warn("MES message late");
    CPLogger.getCPLogger("MES").info("a line for the MES system's own folder");

    LoggerInterface app = (LoggerInterface) CPLogger.getAppCPLogger("Payroll");
    app.info("payroll run started");

    Throwable chain = new IllegalStateException("root cause");
    // Forty-five wrappers around the root make a chain of 46 throwables.
    for (int i = 1; i <= 45; i++) {
      chain = new RuntimeException("wrapper " + i, chain);
    }
    app.error("payroll run failed", chain);

    log.devError("a developer's note", new Exception("for the developer log"));
  }
}

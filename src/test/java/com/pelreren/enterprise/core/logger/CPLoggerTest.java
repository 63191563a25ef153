/*
 * Sets up logging once for a server named CPServer1 whose root directory is a fresh temporary
 * folder, then reads the files written there to check where each logger's lines land. All tests
 * share that folder and the JVM-wide logger state, so each writes its own messages and checks them
 * with contains rather than comparing whole files. One test starts a second JVM whose entry point
 * is main here, so that setup reads a settings folder placed first on the classpath.
 */
package com.pelreren.enterprise.core.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.Level;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelreren.enterprise.system.applicationinterface.LoggerInterface;
import com.pelreren.enterprise.system.appmanagement.AppLogger;

/** CPLogger as a server starts it: src/test/resources holds its enterprise.properties and CPLog4j.properties. */
public class CPLoggerTest {

  static class Demo {
  }

  /**
   * Set once in startServer; every read resolves file names against it.
   */
  private static File domain;

  @BeforeClass
  public static void startServer() throws Exception {
    domain = Files.createTempDirectory("domain").toFile();
    // Both properties are set before resetLogger because the expected file names carry the server
    // name and sit under this folder.
    System.setProperty("weblogic.Name", "CPServer1");
    System.setProperty("weblogic.RootDirectory", domain.getPath());
    assertTrue(CPLogger.resetLogger());
  }

  private static String read(String file) throws Exception {
    Path path = new File(domain, file).toPath();
    // A missing file reads as empty, so a contains check fails and a does-not-contain check passes
    // instead of throwing.
    return Files.exists(path) ? new String(Files.readAllBytes(path)) : "";
  }

  @Test
  public void serverSetUpWritesTheServerFileAndTheServerLog() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    // The server log is expected on standard output; restoring it in finally keeps a failing call
    // from leaving System.out redirected for later tests.
    System.setOut(new PrintStream(serverLog, true));
    try {
      CPLogger.getCPLogger("Orders").info("order saved");
    } finally {
      System.setOut(out);
    }
    assertTrue(read("CP_CPServer1.log").contains("order saved"));
    assertTrue(serverLog.toString().contains("<Notice> <CostpointWeb>"));
    assertTrue(serverLog.toString().contains("order saved"));
    // Each listed area is expected to have its own file from setup alone, e.g. INT_MES gives
    // CP_INT_MES_CPServer1.log.
    for (String area : new String[] {"Security", "DBConn", "INT_MES", "INT_GOVWINIQ", "JobServer"}) {
      assertTrue(area, new File(domain, "CP_" + area + "_CPServer1.log").exists());
    }
  }

  /** Sets up a server's logging in a JVM of its own, with settings from a folder put first on its classpath. */
  public static void main(String[] args) {
    // Exit code 0 when resetLogger reports success and 1 otherwise; the parent test asserts on it.
    System.exit(CPLogger.resetLogger() ? 0 : 1);
  }

  @Test
  public void setUpWithoutSystemNamesStillMakesTheServerFiles() throws Exception {
    File settings = Files.createTempDirectory("settings").toFile();
    Files.write(new File(settings, "enterprise.properties").toPath(), "logLevel=INFO\n".getBytes());
    File otherDomain = Files.createTempDirectory("domain").toFile();
    File output = new File(settings, "server.out");
    // Errors are merged into server.out so a failing child's output becomes the assertion message
    // below.
    int exit = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        settings + File.pathSeparator + System.getProperty("java.class.path"), "-Dweblogic.Name=CPServer2",
        "-Dweblogic.RootDirectory=" + otherDomain, CPLoggerTest.class.getName())
        .redirectErrorStream(true).redirectOutput(output).start().waitFor();
    assertEquals(new String(Files.readAllBytes(output.toPath())), 0, exit);
    assertTrue(new File(otherDomain, "CP_CPServer2.log").exists());
  }

  @Test
  public void anAreaLoggerWritesOnlyToItsOwnFile() throws Exception {
    // The name INT.MES is expected in a file named INT_MES, and a logger under
    // system.security.authentication in the Security file, each in no other file.
    CPLogger.getCPLogger("INT.MES").info("mes order in");
    CPLogger.getCPLogger("system.security.authentication.Login").info("user signed in");
    assertTrue(read("CP_INT_MES_CPServer1.log").contains("mes order in"));
    assertTrue(read("CP_Security_CPServer1.log").contains("user signed in"));
    assertFalse(read("CP_CPServer1.log").contains("mes order in"));
    assertFalse(read("CP_Security_CPServer1.log").contains("mes order in"));
    assertFalse(read("CP_INT_MES_CPServer1.log").contains("user signed in"));
  }

  @Test
  public void aSystemFileTakesEventsAtOrAboveItsLevelOnly() throws Exception {
    CPLogger mes = CPLogger.getCPLogger("MES");
    mes.info("mes info line");
    mes.warn("mes warn line");
    // The MES folder's file takes WARN but not INFO, while the server file still gets the INFO
    // line.
    assertFalse(read("MES/CP_CPServer1.log").contains("mes info line"));
    assertTrue(read("MES/CP_CPServer1.log").contains("mes warn line"));
    assertTrue(read("CP_CPServer1.log").contains("mes info line"));

    CPLogger.getCPLogger("system.security.authentication.SFT").info("sft sign in");
    // A logger under authentication.SFT writes the Security file inside an SFT folder; no server
    // file is made there.
    assertTrue(read("SFT/CP_Security_CPServer1.log").contains("sft sign in"));
    assertFalse(new File(domain, "SFT/CP_CPServer1.log").exists());
  }

  @Test
  public void levelOverridesNameLoggersBeforeTheyAreAskedFor() {
    CPLogger demo = CPLogger.getCPLogger(Demo.class);
    // The expected name adds the server name after the package prefix and ends in .system, and its
    // level is already WARN when first asked for.
    assertEquals("com.pelreren.enterprise.CPServer1.Demo.system", demo.getName());
    assertEquals(Level.WARN, demo.getLevel());
  }

  @Test
  public void loggersAreHandedOutUnderTheServer() {
    // For example, Billing becomes com.pelreren.enterprise.CPServer1.Billing.
    assertEquals("com.pelreren.enterprise.CPServer1.Billing", CPLogger.getCPLogger("Billing").getName());
    Object app = CPLogger.getAppCPLogger("Payroll");
    assertTrue(app instanceof AppLogger);
    ((LoggerInterface) app).info("payroll started");
  }

  @Test
  public void longExceptionChainsAreCondensedAndShortOnesAreNot() throws Exception {
    Throwable chain = new IllegalStateException("deep root");
    // 45 wrappers plus the root give the 46 frames expected; the condensed trace keeps frames 0 to
    // 19 and 26 to 45 and drops the six from 20 to 25.
    for (int i = 1; i <= 45; i++) {
      chain = new RuntimeException("wrapper " + i, chain);
    }
    CPLogger.getCPLogger("Chains").error("long chain", chain);
    CPLogger.getCPLogger("Chains").error(new RuntimeException("short outer", new Exception("short root")));

    // Ending each frame check with the line separator keeps " frame 2" from matching inside "
    // frame 20".
    String nl = System.lineSeparator();
    String log = read("CP_CPServer1.log");
    // The double spaces here and in the root line are part of the expected text.
    assertTrue(log.contains("Trace contains 46  frames"));
    assertTrue(log.contains("Root Stack Trace" + nl + "class java.lang.IllegalStateException:  deep root"));
    assertTrue(log.contains(" frame 0" + nl) && log.contains(" frame 19" + nl));
    assertTrue(log.contains(" frame 26" + nl) && log.contains(" frame 45" + nl));
    assertFalse(log.contains(" frame 20" + nl) || log.contains(" frame 25" + nl));
    assertTrue(log.contains("short outer") && log.contains("Caused by: java.lang.Exception: short root"));
  }

  @Test
  public void devErrorWritesTheDeveloperLog() throws Exception {
    CPLogger.getCPLogger("Screens").devError("screen layout lost", new Exception("no layout"));
    // The developer line is the full logger name, two spaces, a colon and the message.
    assertTrue(read("Developer_CPServer1.log")
        .contains("com.pelreren.enterprise.CPServer1.Screens  : screen layout lost"));
  }
}

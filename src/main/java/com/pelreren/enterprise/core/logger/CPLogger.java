/*
 * Sets up and serves log4j logging for a WebLogic server. A static block runs resetLogger when the
 * class loads. resetLogger clears the log4j configuration and builds the logger root from the
 * weblogic.Name property. When that property is set, it also attaches rolling file appenders for
 * each area and each configured system, using defaults read from enterprise.properties. It then
 * applies level overrides from CPLog4j.properties. Loggers obtained through getCPLogger check the
 * cause chain of every throwable they log, and chains longer than 40 are written as a condensed
 * report. All configuration is held in static fields shared by every instance, so a later
 * resetLogger call rebuilds it for all loggers.
 */
package com.pelreren.enterprise.core.logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import weblogic.logging.NonCatalogLogger;

public class CPLogger
    extends
      Logger
    implements
      SysLoggerInterface {

  private static final String CP_LOGGER_ROOT = "com.pelreren.enterprise";
  private static CPLog4jLoggerFactory myFactory;
  private static AppLoggerFactory appFactory;
  /**
   * Snapshot of the debug state of the logger named loggerRoot + "CPLogger", taken at the end of
   * resetLogger. Every instance's isDebugEnabled returns this value rather than its own level.
   */
  private static boolean isDebugEnabled = false;
  /**
   * Prefix for every name passed to getCPLogger. resetLogger rebuilds it as the root, the server
   * name and a dot, e.g. com.pelreren.enterprise.ServerA.
   */
  private static String loggerRoot = "com.pelreren.enterprise.DEServer.";
  private static WeblogicAppender weblogicAppender = null;
  private static RollingFileAppender appServerAppender = null;
  private static RollingFileAppender securityAppender = null;
  private static RollingFileAppender dbConnAppender = null;
  private static RollingFileAppender intMESAppender = null;
  private static RollingFileAppender intSFTAppender = null;
  private static RollingFileAppender intSILKAppender = null;
  private static RollingFileAppender intCOBRAAppender = null;
  private static RollingFileAppender intCRMAppender = null;
  private static RollingFileAppender intHRSMARTAppender = null;
  private static RollingFileAppender intNGRPAppender = null;
  private static RollingFileAppender intGovWinAppender = null;
  private static RollingFileAppender jobServerAppender = null;

  /**
   * WebLogic server name, or DEServer when weblogic.Name is empty. It is used in logger names and
   * in log file names.
   */
  public static String serverName;

  /*
   * Constants for the system sub logger names and file names
   */
  private static final String CP_SYS_LOGGER_ROOT = "com.pelreren.enterprise.";

  private static final String CP_SYS_MES_SYSTEM = "MES";
  private static final String CP_SYS_SFT_SYSTEM = "SFT";
  private static final String CP_SYS_SILKROAD_SYSTEM = "SILKROAD";
  private static final String CP_SYS_COBRA_SYSTEM = "COBRA";
  private static final String CP_SYS_VISION_SYSTEM = "CRM";
  private static final String CP_SYS_HRSMART_SYSTEM = "HRSMART";
  private static final String CP_SYS_NGRP_SYSTEM = "NGRP";
  private static final String CP_SYS_GOVWIN_SYSTEM = "GOVWINIQ";

  private static final String CP_SYS_LOG_FOLDER = "logFolder";
  private static final String CP_SYS_LOG_FILE_SIZE = "logFilesize";
  private static final String CP_SYS_LOG_BACKUP_COUNT = "logMaxBackupIndex";
  private static final String CP_SYS_LOG_LEVEL = "logLevel";
  private static final String CP_SYS_LOG_JOB_SERVER_LEVEL = "logJobServerLevel";
  private static final String CP_SYS_CP_ROOT = "cpRoot";
  private static final String CP_SYS_LOG_FOLDERS_BY_SYSTEM = "logFoldersBySystem";
  private static final String SYSTEMS_NAMES_CD = "sysNames";
  /**
   * Holds enterprise.properties entries with upper-cased keys and underscores removed. resetLogger
   * nulls it so the next getLclProperty reloads the file.
   */
  private static Properties EProp = new Properties();
  /**
   * WebLogic log used to report failures of the log4j setup itself, because log4j may not be
   * configured while that setup runs.
   */
  static NonCatalogLogger wlLogger = null;

 
  // for DEV only 
  private static RollingFileAppender     devAppender = null;
  private static Logger  devLogger = null;

  
  public CPLogger(String name) {
    super(name);
  }

  public static CPLogger getCPLogger(String name) {
    // log4j returns an existing logger of that name whatever factory is passed, so the cast only
    // holds for names first created through myFactory.
    return (CPLogger) Logger.getLogger(loggerRoot + name, myFactory);
  }

  public static CPLogger getCPLogger(Class callingClass) {
    // Logger name is the class's simple name plus ".system", e.g.
    // com.pelreren.enterprise.ServerA.Foo.system for class Foo.
    return (CPLogger) Logger.getLogger(loggerRoot + callingClass.getSimpleName() + ".system", myFactory);
  }

  public static Object getAppCPLogger(String loggerName) {
    // The class name is set on the shared appFactory before each lookup, so it applies to
    // whichever logger this call creates.
    appFactory.setClassName("com.pelreren.enterprise.system.appmanagement.AppLogger");
    return Logger.getLogger(loggerRoot + loggerName, appFactory);
  }

  public boolean isDebugEnabled() {
    return isDebugEnabled;
  }

  public void debug(Object message, Throwable t) {
    // When the chain is too long, isBadStackTrace has already logged a condensed report and
    // returns true, so the full trace is skipped.
    if (!isBadStackTrace(Level.DEBUG, message, t)) {
      super.debug(message, t);
    }
  }

  public void info(Object message, Throwable t) {
    if (!isBadStackTrace(Level.INFO, message, t)) {
      super.info(message, t);
    }
  }

  public void warn(Object message, Throwable t) {
    if (!isBadStackTrace(Level.WARN, message, t)) {
      super.warn(message, t);
    }
  }
  public void errorWithStackTrace(String msgStr) {
    // A fresh Exception captures the caller's current stack, so the error is logged with a trace
    // even though nothing was thrown.
    Exception e = new Exception();
    error(msgStr, e);
  }

  @Override
  public void error(Throwable t)
  {
    // Uses the throwable's own message as the log message, then takes the same long-chain check as
    // error(Object, Throwable).
    error(t.getMessage(), t);
  }
  public void error(Object message, Throwable t) {
    if (!isBadStackTrace(Level.ERROR, message, t)) {
      super.error(message, t);
    }
  }

  public void fatal(Object message, Throwable t) {
    if (!isBadStackTrace(Level.FATAL, message, t)) {
      super.fatal(message, t);
    }
  }

 public void fatal_my(Object message, Throwable t) {
    // Unlike fatal, this logs the full throwable without the long-chain check. The counts computed
    // here are not used in the call.
    int i = t.getStackTrace().length;
    int j = ExceptionUtils.getThrowableCount(t);
     Throwable[] trows = ExceptionUtils.getThrowables(t);
     super.fatal(message, t);
  }
   
 final 
  String nl = System.lineSeparator();
 
  private  boolean isBadStackTrace(Level lvl, Object msgStr, Throwable t) {

    // Chains of 40 or fewer throwables return false here, so the caller logs normally.
    if (ExceptionUtils.getThrowableCount(t) <= 40)
      return false;

    int totFrames = ExceptionUtils.getThrowableCount(t);
    StringBuffer bf = new StringBuffer();

    //message and stack trace of the outer exception

    String  msg = msgStr.toString();
    if(msg.length() > 4096)
    {
        bf.append("Showing first 4096 chars of message");
        bf.append(nl).append(msg.substring(0, 4095));
      }
    else
       bf.append(msg);
   
    bf.append(nl);
    bf.append("Trace contains ").append(totFrames).append("  frames. Logging outer 40 frames only");

    bf.append(nl).append("Outer Stack Trace");
    printStackTrace(bf, t.getStackTrace());

    //class, message and stack trace of the root exception

    bf.append(nl).append("Root Stack Trace");
    // The root cause is described as its class and message, truncated like the outer message when
    // it is over the limit.
    msg  = ExceptionUtils.getRootCause(t).getClass() +":  "+ ExceptionUtils.getRootCause(t).getMessage();
    if(msg.length() > 4096)
    {
        bf.append("Showing first 4096 chars of message");
        bf.append(nl).append(msg.substring(0, 4095));
      }
    else
      bf.append(nl).append(msg);
    printStackTrace(bf, ExceptionUtils.getRootCause(t).getStackTrace());
    // The outer and root part is logged as one event. The buffer is then emptied so the chain
    // listing goes out as a second event at the same level.
    log(lvl, bf);
    bf.delete(0, bf.length());

    //print the first 20 and the last 20 exceptions of the chain
    Throwable[] trows = ExceptionUtils.getThrowables(t);
    // Walks the chain from the root cause (last index) back to the outer throwable (index 0),
    // printing only the first and last 20 entries. With 50 throwables, indices 49 to 30 and 19 to
    // 0 are printed and 29 to 20 are skipped.
    for (int i = trows.length - 1; i >= 0; i--) {
      if (i < 20 || i >= trows.length - 20) {
        bf.append(nl).append(" frame ").append(i);

        msg  = trows[i].getClass() +":  "+ trows[i].getMessage();
        if(msg.length() > 4096)
        {
          bf.append("Showing first 4096 chars of message");  
          bf.append(nl).append(msg.substring(0, 4095));
        }
        else
          bf.append(nl).append(msg);
        
        printStackTrace(bf, trows[i].getStackTrace());
      }
    }
    log(lvl, bf);
    return true;
  }

  private  void printStackTrace(StringBuffer bf, StackTraceElement[] traceLines) {
    int sameLineCount = 0;
    int lineCount = 0;
    // Each run of identical consecutive frames prints the first frame plus three repeats and drops
    // the rest. For frames A,A,A,A,A,A,B, four A lines are printed, then "repeated 2 more
    // times..", then B. A run that reaches the end of the array gets no repeat note.
    for (int i=0; i < traceLines.length;i++) {
      if ((i > 0) &&(traceLines[i].toString().equals(traceLines[i-1].toString())) ){
        sameLineCount++;
        if (sameLineCount > 3) continue;
      } else {
        if (sameLineCount > 3) {
          bf.append(nl).append("  repeated ").append(sameLineCount-3).append(" more times..");
        }
        sameLineCount = 0;
      }
      ++lineCount;
      bf.append(nl).append("    ").append(traceLines[i].toString());
      // Output stops after 100 printed frame lines. The note records the current index and the
      // total frame count.
      if (lineCount >= 100) {
        bf.append(nl).append("showing top ").append(i).append(" lines out of ").append(traceLines.length);
        return;
      }
    }
  }

  public String getServerName() {
    return serverName;
  }


  public static boolean resetLogger() {
    // Every step below either returns false after reporting to wlLogger or returns true at the
    // end. Callers can use the result to tell whether the configuration was fully rebuilt.
    serverName = "";
    wlLogger = new NonCatalogLogger("CostpointWeb");

    // Dropping the cached properties forces getLclProperty to reload enterprise.properties, so
    // changes made to the file between resets are picked up.
    EProp = null;
    boolean launchedFromServer;
    try {
      LogManager.resetConfiguration();
      ((Hierarchy) LogManager.getLoggerRepository()).clear();
      launchedFromServer = true;
    } catch (Exception e) {
      wlLogger.error(" Exception occured resetting log4j cofiguration ", e);
      return false;
    }

    try {
      serverName = System.getProperty("weblogic.Name", "");

      // An empty weblogic.Name means the code is not running in a named server. The name falls
      // back to DEServer and no file appenders are attached below.
      if (serverName == null || serverName.equals("")) {
        serverName = "DEServer";
        launchedFromServer = false;
      }
      loggerRoot = CP_LOGGER_ROOT + "." + serverName + ".";
    } catch (Exception e) {
      wlLogger.error(" Exception occurred reloading log4j configuration ", e);
      serverName = "DEServer";
      loggerRoot = CP_LOGGER_ROOT + "." + serverName + ".";
    }

    myFactory = new CPLog4jLoggerFactory();
    appFactory = new AppLoggerFactory();

    // always keep root at error
    Logger.getRootLogger().setLevel(Level.toLevel("ERROR"));

    try {
      // Appenders are attached only when running in a server. Outside one, only the root level and
      // the CPLog4j.properties levels are set.
      if (launchedFromServer) {
        loadLOGDefaults();
        addWeblogicAppender(wlLogger);
        // The empty appender name and base give the general file on the com.pelreren.enterprise
        // logger. Each later call gives an area its own file, e.g. CP_Security_ServerA.log.
        addAppender(wlLogger, "", "", appServerAppender); // Application Server
        addAppender(wlLogger, "Security", "system.security.authentication", securityAppender);
        addAppender(wlLogger, "DBConn", "sqlManager.connectionProfile", dbConnAppender);
        addAppender(wlLogger, "INT_MES", "INT.MES", intMESAppender);
        addAppender(wlLogger, "INT_SFT", "INT.SFT", intSFTAppender);
        addAppender(wlLogger, "INT_SILKROAD", "INT.SILKROAD", intSILKAppender);
        addAppender(wlLogger, "INT_COBRA", "INT.COBRA", intCOBRAAppender);
        addAppender(wlLogger, "INT_CRM", "INT.CRM", intCRMAppender);
        addAppender(wlLogger, "INT_HRSMART", "INT.HRSMART", intHRSMARTAppender);
        addAppender(wlLogger, "INT_NGRP", "INT.NGRP", intNGRPAppender);
        addAppender(wlLogger, "INT_GOVWINIQ", "INT.GOVWINIQ", intGovWinAppender);
        addAppender(wlLogger, "JobServer", "JobServer", jobServerAppender);

        addDevAppender(wlLogger);
      }
    } catch (Exception e) {
      wlLogger.error(" Exception occured adding appender to log4j cofiguration ", e);
      return false;
    }

    try {
      // logger levels overridden in CPLog4j.properties
      InputStream fIn = ClassLoader.getSystemResourceAsStream("CPLog4j.properties");
      // The properties file is looked up on the system class path first, then as an absolute
      // resource through this class's loader.
      if (fIn == null)
        fIn = CPLogger.class.getResourceAsStream("/CPLog4j.properties");

      if (fIn != null) {
        Properties temp = new Properties();

        temp.load(fIn);
        fIn.close();
        Enumeration en = temp.keys();

        while (en.hasMoreElements()) {
          String lgName = (String) en.nextElement();
          String lgLevel = temp.getProperty(lgName);
          // An empty value means DEBUG. Level.toLevel also maps unrecognised names to DEBUG.
          if (lgLevel == null || lgLevel.equals(""))
            lgLevel = "DEBUG";
          lgLevel = lgLevel.toUpperCase();
         
          // Lets one file serve every server. com.pelreren.enterprise.Cluster.INT.MES becomes
          // com.pelreren.enterprise.ServerA.INT.MES on server ServerA.
          if (lgName.startsWith(CP_LOGGER_ROOT +".Cluster."))
             lgName = lgName.replaceFirst("Cluster", serverName);
           
          Logger.getLogger(lgName, myFactory).setLevel(Level.toLevel(lgLevel));
          Logger.getLogger(lgName, myFactory).debug(lgLevel + " set for " + lgName);
        }
      }
    } catch (Exception e) {
      wlLogger.error(" Exception occured while reading log4j cofiguration file ", e);
      return false;
    }

    Logger log = Logger.getLogger(loggerRoot + "CPLogger");
    log.info("Server : " + serverName + ". Logger initialized");
    // Taken last, so it reflects any override just read from CPLog4j.properties.
    isDebugEnabled = log.isDebugEnabled();

    return true;
  }

  // configure logging when the class is loaded
  static {
    // Runs once at class load, so every logger is configured before the first getCPLogger call
    // returns.
    resetLogger();
  }

  private static String LOG_LogFolder;
  private static String LOG_FileNamePrefix;
  private static String LOG_FileSize;
  private static String LOG_Layout;
  private static String LOG_LogLevel;
  private static String LOG_JobServerLevel;
  private static String[] SYSTEM_NAMES;
  private static int LOG_BackupCount = 10;
  private static boolean LOG_FoldersBySystem = false;

  /**
   * Reads each setting through getLclProperty and falls back to a fixed default when the key is
   * missing or empty. The folder is forced to end with a slash.
   */
  private static void loadLOGDefaults() {

    LOG_LogFolder = getLclProperty(CP_SYS_LOG_FOLDER);
    if (LOG_LogFolder == null || LOG_LogFolder.equals(""))
      LOG_LogFolder = System.getProperty("weblogic.RootDirectory", "C:/Pelreren/Costpoint/71/logs/");

    if (!LOG_LogFolder.endsWith("/") && !LOG_LogFolder.endsWith("\\"))
      LOG_LogFolder += "/";

    LOG_FileNamePrefix = getLclProperty("logFilePrefix");
    if (LOG_FileNamePrefix == null || LOG_FileNamePrefix.equals(""))
      LOG_FileNamePrefix = "CP_";

    LOG_FileSize = getLclProperty(CP_SYS_LOG_FILE_SIZE);
    if (LOG_FileSize == null || LOG_FileSize.equals(""))
      LOG_FileSize = "1024KB";

    String sBackupCount = getLclProperty(CP_SYS_LOG_BACKUP_COUNT);
    if (sBackupCount == null || sBackupCount.equals(""))
      sBackupCount = "10";
    // A backup count that does not parse as an integer becomes 0 rather than the default of 10.
    LOG_BackupCount = 0;

    try {
      LOG_BackupCount = Integer.parseInt(sBackupCount);
    } catch (Exception e) {
      LOG_BackupCount = 0;
    }

    LOG_Layout = getLclProperty("logLayout");
    if (LOG_Layout == null || LOG_Layout.equals(""))
      LOG_Layout = "(%d{MMM dd yyyy HH:mm:ss}:[%t]: %-5p %20.60c ) %F - %m%n";

    LOG_LogLevel = getLclProperty(CP_SYS_LOG_LEVEL);
    if (LOG_LogLevel == null || LOG_LogLevel.equals(""))
      LOG_LogLevel = "DEBUG";

    LOG_JobServerLevel = getLclProperty(CP_SYS_LOG_JOB_SERVER_LEVEL);
    if (LOG_JobServerLevel == null || LOG_JobServerLevel.equals(""))
      LOG_JobServerLevel = "ERROR";
    LOG_JobServerLevel = LOG_JobServerLevel.toUpperCase().trim();
    
    String sysNames = getLclProperty(SYSTEMS_NAMES_CD);
    // A comma-separated list such as "MES, SFT" becomes trimmed names. A missing key gives no
    // systems, so addSystemAppender does nothing.
    SYSTEM_NAMES = (sysNames == null) ? new String[0] : sysNames.split(",");

    for (int i = 0; i < SYSTEM_NAMES.length; i++) {
      SYSTEM_NAMES[i] = SYSTEM_NAMES[i].trim();
    }

    String foldersbySystem = getLclProperty(CP_SYS_LOG_FOLDERS_BY_SYSTEM);
    LOG_FoldersBySystem = false;
    if (foldersbySystem == null)
       foldersbySystem ="false";  // a missing key means no folders by system
    // Only "true", in any case and with surrounding spaces allowed, turns folders by system on.
    // Any other value leaves it off.
    if (foldersbySystem.trim().equalsIgnoreCase("true"))
      LOG_FoldersBySystem = true;
  }

  private static void addAppender(NonCatalogLogger wlLogger, String appenderName, String logBase, RollingFileAppender existingAppender) {
    // File name is prefix, area, underscore and server, e.g. CP_ + Security + _ + ServerA. An
    // empty area gives CP_ServerA with no extra underscore.
    String sAppenderName = LOG_FileNamePrefix + appenderName + ((appenderName.equals("")) ? "" : "_") + serverName;

    String sFileName = LOG_LogFolder + "/" + sAppenderName + ".log";
    Logger logger = null;
    try {
      // An empty base attaches to the com.pelreren.enterprise logger itself. Other bases resolve
      // under the server's logger root, e.g. com.pelreren.enterprise.ServerA.INT.MES.
      if (logBase.equals(""))
        logger = Logger.getLogger(CP_LOGGER_ROOT);
      else
        logger = getCPLogger(logBase);

      // Stops events from this logger reaching appenders on its ancestors.
      logger.setAdditivity(false);
      RollingFileAppender rf = new RollingFileAppender();
      rf.setName(sAppenderName);
      try {
        rf.setFile(sFileName, true, false, 0);
      } catch (FileNotFoundException e) {
        // When the configured folder cannot be written, the file is retried under the cpRoot
        // property folder. A second failure drops to the outer catch and this area gets no file.
        wlLogger.error("Unable to create log file " + sAppenderName + " under " + LOG_LogFolder + " Log file will created under server root", e);
        sFileName = getLclProperty(CP_SYS_CP_ROOT) + "/" + sAppenderName + ".log";
        rf.setFile(sFileName, true, false, 0);
      }
      rf.setMaxBackupIndex(LOG_BackupCount);
      rf.setMaxFileSize(LOG_FileSize);
      PatternLayout layout = new PatternLayout(LOG_Layout);
      rf.setLayout(layout);

      if (existingAppender != null) {
        logger.removeAppender(existingAppender);
        existingAppender.close();
      }

      logger.addAppender(rf);
      existingAppender = rf;
      logger.setLevel(Level.toLevel(LOG_LogLevel));
      // Job server loggers use their own level setting, ERROR by default, in place of the general
      // log level.
      if(logBase.toUpperCase().startsWith("JOBSERVER"))
         logger.setLevel(Level.toLevel(LOG_JobServerLevel));

      // integration loggers write only to their own file
      if(logBase.startsWith("INT."))
        {
          if(appServerAppender != null) 
          {
            logger.removeAppender(appServerAppender);
          }
          if(weblogicAppender != null) 
          {
            logger.removeAppender(weblogicAppender);
          }
        }

      // Database connection logging is always DEBUG, for both the logger and its file, whatever
      // the configured levels say.
      if (appenderName.startsWith("DBConn")) {
        logger.setLevel(Level.toLevel("DEBUG"));
        rf.setThreshold(Level.toLevel("DEBUG"));
      }
        
      // Runs after the area logger is configured, because each system logger sits beneath it.
      addSystemAppender(wlLogger, appenderName, logBase);

    } catch (Exception e) {
      wlLogger.error(" Unable to create " + sAppenderName + " log file. ", e);
    }
  }

  private static void addSystemAppender(NonCatalogLogger wlLogger, String appenderName, String logBase) {
    String logLevel = "";
    // Maps the two long logger bases to short property names. Other bases, such as INT.MES or
    // JobServer, are used as given in the level key.
    String propertyKey = logBase;
    if (propertyKey.startsWith("system.security.authentication"))
      propertyKey = "SECURITY";
    else    if (propertyKey.startsWith("sqlManager.connectionProfile"))
      propertyKey = "DBConn";

    for (String sysName : SYSTEM_NAMES) {

      logLevel = "" ;

      // Appender name adds the system name, e.g. CP_Security_ServerA_MES. The file keeps the area
      // name but goes into a folder per system, e.g. logs/MES/CP_Security_ServerA.log.
      String sAppenderName = LOG_FileNamePrefix + appenderName + ((appenderName.equals("")) ? "" : "_") + serverName + "_" + sysName;
      String sFileName = LOG_LogFolder + "/" + sysName + "/" + LOG_FileNamePrefix + appenderName + ((appenderName.equals("")) ? "" : "_") + serverName + ".log";
      Logger logger = getCPLogger(logBase.equals("") ? sysName : logBase +"." + sysName);

      // Closes and removes any appender of the same name left by an earlier reset, so repeated
      // resets don't stack duplicate appenders.
      if (logger.getAppender(sAppenderName) != null)
        logger.getAppender(sAppenderName).close();
      logger.removeAppender(sAppenderName);

      // Looked up after normalisation, so MES.SECURITY.logLevel matches a key written as
      // MES.SECURITY.LOG_LEVEL. An empty base gives MES..LOGLEVEL.
      String key = sysName +"." + propertyKey  + "." + CP_SYS_LOG_LEVEL ;
      logLevel  = getLclProperty(key);   // for example   MES.security.logLevel

      if(logLevel == null) logLevel ="";
      logLevel = logLevel.trim();
      
      // Falls back to the system-wide level, e.g. MES.logLevel, when no area-specific level is
      // set.
      if(logLevel.equals("")){
         key = sysName  + "." + CP_SYS_LOG_LEVEL;
         logLevel  = getLclProperty(key);
          if(logLevel == null) logLevel ="";
          logLevel = logLevel.trim();
      }
      
      // a system file is created only when folders by system are on
      // or the system has its own log level, e.g.   MES.security.logLevel=ERROR
      if (!LOG_FoldersBySystem && logLevel.equals(""))
        continue;

      try {
        // create folder if it doesn't exists
        File f = new File(LOG_LogFolder + "/" + sysName);
        if (!f.exists() || !f.isDirectory())
          f.mkdirs();

        RollingFileAppender rf = new RollingFileAppender();
        rf.setName(sAppenderName);
        try {
          rf.setFile(sFileName, true, false, 0);
        } catch (FileNotFoundException e) {
          wlLogger.error("Unable to create log file under " + LOG_LogFolder + "/" + sysName + " Log file will created under server root", e);
          sFileName = getLclProperty(CP_SYS_CP_ROOT) + "/" + sysName + "/" + sAppenderName + ".log";
          rf.setFile(sFileName, true, false, 0);
        }

        rf.setMaxBackupIndex(LOG_BackupCount);
        rf.setMaxFileSize(LOG_FileSize);
        PatternLayout layout = new PatternLayout(LOG_Layout);
        rf.setLayout(layout);
       
        // When folders by system are on but no system level is set, the file uses the general log
        // level.
        if(logLevel.equals("")) logLevel = LOG_LogLevel ;
        logger.addAppender(rf);
       
        if (!logLevel.equals("")) 
          rf.setThreshold(Level.toLevel(logLevel));  // the system file only gets events at or above its level

        // the logger is lowered to the system level when that is below the default level,
        // so the system appender can receive those events
        if(Level.toLevel(LOG_LogLevel).isGreaterOrEqual(Level.toLevel(logLevel)))
          logger.setLevel(Level.toLevel(logLevel));
          
        // Database connection system files, like the main one, are forced to DEBUG.
        if(appenderName.startsWith("DBConn")){
            rf.setThreshold(Level.toLevel("DEBUG"));
            logger.setLevel(Level.toLevel("DEBUG"));
          }
        
      } catch (Exception e) {
        wlLogger.error(" Unable to create  " + appenderName + " log file. ", e);
      }
    }
  }

  private static String getLclProperty(String sKey) {

    if (EProp == null || EProp.isEmpty()) {
      EProp = new Properties();
      loadEnterpriseProperties();
    }

    // Keys are normalised the same way as in loadEnterpriseProperties. When the file is missing,
    // the table stays empty and each call tries to load it again.
    return EProp.getProperty(sKey.toUpperCase().replaceAll("_", ""));
  }

  private static void loadEnterpriseProperties() {

    String sFileName = "enterprise.properties";
    InputStream fIn = null;

    EProp.clear();

    try {
      // Same two-step lookup as for CPLog4j.properties. Load errors go to wlLogger, so callers
      // just see null values and use their defaults.
      fIn = ClassLoader.getSystemResourceAsStream(sFileName);
      if (fIn == null)
        fIn = CPLogger.class.getResourceAsStream("/" + sFileName);

      if (fIn != null) {
        Properties temp = new Properties();

        temp.load(fIn);
        fIn.close();
        Enumeration en = temp.keys();

        while (en.hasMoreElements()) {
          String key = (String) en.nextElement();
          // Upper-cases each key and removes its underscores, so lookups ignore case and
          // underscores.
          EProp.put(key.toUpperCase().replaceAll("_", ""), temp.getProperty(key));
        }
      }
    } catch (Exception e) {
      wlLogger.error(" Error loading enterprise properties in CPLogger ", e);
    }
  }

  private static void addWeblogicAppender(NonCatalogLogger wlLogger) {

    try {
      Logger logger = Logger.getLogger(CP_LOGGER_ROOT);

      WeblogicAppender app = new WeblogicAppender();
      // The WebLogic log adds its own timestamp, so this layout has no date field, unlike the file
      // layout.
      PatternLayout layout = new PatternLayout("(%-5p %20.60c ) %F - %m%n");
      app.setLayout(layout);
      if (weblogicAppender != null) {
        logger.removeAppender(weblogicAppender);
        weblogicAppender.close();
      }
      logger.addAppender(app);
      // Stores the appender statically so the next reset can remove and close it before attaching
      // a new one.
      weblogicAppender = app;

    } catch (Exception e) {

      wlLogger.error(" Exception occured while adding Weblogic Appender", e);
    }
  }
  
  
  private static void addDevAppender(NonCatalogLogger wlLogger) {
    String appenderName = "Developer";
    // Developer file name has no prefix, e.g. Developer_ServerA.log.
    String sAppenderName =  appenderName +  "_" + serverName;
     String sFileName = LOG_LogFolder + "/" + sAppenderName + ".log" ;
    
    devLogger = null;
    devAppender = null;
    try {
      // DEV is a separate top-level logger outside the com.pelreren.enterprise tree. With
      // additivity off, its events reach only this file.
      devLogger = Logger.getLogger("DEV") ;
      devLogger.setAdditivity(false);
      RollingFileAppender rf = new RollingFileAppender();
      rf.setName(sAppenderName);
      try {
        rf.setFile(sFileName, true, false, 0);
      } catch (FileNotFoundException e) {
        wlLogger.error("Unable to create log file " + sAppenderName + " under " + LOG_LogFolder + " Log file will created under server root", e);
        sFileName = getLclProperty(CP_SYS_CP_ROOT) + "/" + sAppenderName + ".log";
        rf.setFile(sFileName, true, false, 0);
      }
      rf.setMaxBackupIndex(LOG_BackupCount);
      rf.setMaxFileSize(LOG_FileSize);
      
      PatternLayout layout = new PatternLayout("(%d{MMM dd yyyy HH:mm:ss}:- %m%n");
      rf.setLayout(layout);

      if (devAppender != null) {
        devLogger.removeAppender(devAppender);
        devAppender.close();
      }

      devLogger.addAppender(rf);
      devLogger.setLevel(Level.toLevel("INFO"));

    } catch (Exception e) {

      wlLogger.error(" Unable to create " + sAppenderName + " log file. ", e);
    }

  }

  @Override
  public void devError(Object message, Throwable t) {
     
     // Does nothing until addDevAppender has set devLogger. The message is prefixed with this
     // logger's full name so entries can be traced to their source.
     if (devLogger == null) return;
     message =  getName() + "  : " +   message ;
     devLogger.error(message, t);
  }
  

}

/*
 * Wraps a java.util.logging logger named GMLogger that writes to a dated file. The file's
 * directory is read from the shared AppConfig under the key path. The single instance is built
 * when the class loads: the constructor sets the level, resolves the directory, creates it if
 * needed and attaches an appending file handler. It also cuts off parent handlers, so records
 * reach only the handlers added here. The debug, info and warn methods pass straight through to
 * the logger, and the Object overloads supply values for {0}-style placeholders.
 */
package app.util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class AppLogger {
  private Logger logger = null;
  public static final Level FINE_LEVEL = Level.FINE;
  public static final Level INFO_LEVEL = Level.INFO;
  public static final Level WARNING_LEVEL = Level.WARNING;
  private static final String userDir = System.getProperty("user.dir") + "/";
  public final static String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
  public final static String COMPACT_TIME_FORMAT = "yyyyMMddHHmmss";
  public final static String DATE_FORMAT = "yyyyMMdd";
  /**
   * Built once at class load, so the date in the file name stays fixed for the whole run, even
   * across midnight.
   */
  protected static final String logFileName = String.format("/gm-%s.log", formatDate(DATE_FORMAT));

  // FINE, INFO, WARNING
  private static Level level = INFO_LEVEL;

  /**
   * Declared after level and logFileName because static fields initialize in textual order and
   * init reads both; moved above them, it would see them still null.
   */
  private static AppLogger instance = new AppLogger();

  protected AppLogger() {
    logger = Logger.getLogger("GMLogger");
    init();
  }

  protected AppLogger(Logger logger) {
    this.logger = logger;
    this.init();
  }

  public void debug(String msg) {
    logger.fine(msg);
  }

  public void debug(String msg, Object obj) {
    logger.log(Level.FINE, msg, obj);
  }

  public void debug(String msg, Object[] objs) {
    logger.log(Level.FINE, msg, objs);
  }

  public void warn(String msg) {
    logger.warning(msg);
  }

  public void warn(String msg, Object obj) {
    logger.log(Level.WARNING, msg, obj);
  }

  public void warn(String msg, Object[] objs) {
    logger.log(Level.WARNING, msg, objs);
  }

  public void info(String msg, Object obj) {
    logger.log(Level.INFO, msg, obj);
  }

  public void info(String msg, Object[] objs) {
    logger.log(Level.INFO, msg, objs);
  }

  public void setLevel(Level level) {
    logger.setLevel(level);
  }

  public void addHandler(Handler handler) {
    logger.addHandler(handler);
  }

  public void setParentHandlers(boolean isUseParent) {
    logger.setUseParentHandlers(isUseParent);
  }

  public void addConsoleHandler(Level level) {
    ConsoleHandler consoleHandler = new ConsoleHandler();
    consoleHandler.setLevel(level);
    logger.addHandler(consoleHandler);
  }

  public void addFileHandler(Level level, String filePath) {
    FileHandler fileHandler = null;

    try {
      fileHandler = new FileHandler(filePath, true);
      fileHandler.setLevel(level);
      // Each line is "[ " + timestamp + level + " ]-" + message. There is no space between the
      // timestamp and the level. formatMessage fills {0} placeholders from the Object overloads.
      fileHandler.setFormatter(new Formatter() {
        @Override
        public String format(LogRecord record) {
          return "[ " + formatDate(DATE_TIME_FORMAT) + record.getLevel().getName() + " ]" + "-" + formatMessage(record)
              + "\n";
        }
      });
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // If the FileHandler could not be created, no handler is added.
    if (fileHandler != null) {
      logger.addHandler(fileHandler);
    }
  }

  public static String formatDate(String pattern) {
    Date date = new Date();
    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
    return sdf.format(date);
  }

  private boolean init() {
    // At INFO, debug messages are dropped; the file handler below also gets INFO, so raising only
    // the logger's level later does not bring FINE records into the file.
    logger.setLevel(level);
    String LOGGER_PATH = AppConfig.getInstance().get("path");
    // A leading ./ is resolved against the working directory, so ./logs becomes the working
    // directory followed by logs.
    if (LOGGER_PATH.startsWith("./")) {
      LOGGER_PATH = userDir + LOGGER_PATH.substring(2);
    }
    File f = new File(LOGGER_PATH);
    if (!f.exists()) {
      f.mkdirs();
    }
    String filePath = LOGGER_PATH + logFileName;
    addFileHandler(level, filePath);
    // Stops records from also reaching the root logger's console handler.
    setParentHandlers(false);
    return true;
  }

  public static AppLogger getInstance() {
    return instance;
  }

}

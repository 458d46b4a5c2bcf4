package com.miribex.util;

import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Static helper to simplify logging for the app, distributing it among
 * one or more endpoints: console, file, etc.
 */
public class Logging {
  /**
   * 100 MiB per file, so ten files hold up to about 1 GiB.
   */
  public static final int DEFAULT_LOGFILE_LIMIT = 100 * 1024 * 1024;
  public static final int DEFAULT_LOGFILE_COUNT = 10;
  public static final String DEFAULT_LOGGING_FILENAME_SUFFIX = ".log";

  public static final Logger LOGGER = Logger.getLogger(Logging.class.getName());

  static {
    // Stops records from also reaching the root logger's handlers, which would print each console
    // line twice.
    LOGGER.setUseParentHandlers(false);
    LOGGER.addHandler(new ConsoleHandler());
    LOGGER.setLevel(Level.INFO);
  }

  /**
   * Use setFile to additionally send all logging information
   * to a file.
   * @param fileName The exact name of the file or a pattern with the %g
   * parameter as described in the documentation for the FileHandler in
   * the Java API.
   * @param fileSizeLimit Size of the file after which a new chunk of logs
   * is created.
   * @param maxFileCount Number of chunks that are kept.
   * @param append If true append to an existing file.
   * @param useFormatter If true all entries appended to the file are
   * written as plain text decorated with timestamp, source etc.
   * @return StreamHandler representing the logging device in case the user
   * wants to tweak its behavior, or null if it could not be created.
   */
  public static StreamHandler setFile(String fileName, int fileSizeLimit,
                                        int maxFileCount, boolean append,
                                        boolean useFormatter) {
    FileHandler fileHandler = null;
    try {
      fileHandler = new FileHandler(fileName, fileSizeLimit, maxFileCount, append);
      if (useFormatter) {
        // Without this the FileHandler keeps its default XML formatter.
        fileHandler.setFormatter(new SimpleFormatter());
      }
      LOGGER.addHandler(fileHandler);
      // Logged at WARNING so it appears at the default INFO level.
      LOGGER.log(Level.WARNING, "\"{0}\" logging started.", fileName);
    } catch (Exception ex) {
      // On failure nothing is added and null is returned.
      LOGGER.log(Level.SEVERE, null, ex);
    }
    return fileHandler;
  }
  public static StreamHandler setFile(String fileName, boolean append, boolean useFormatter) {
    return setFile(fileName, DEFAULT_LOGFILE_LIMIT, DEFAULT_LOGFILE_COUNT, append, useFormatter);
  }

  /**
   * Set the level of information to display. Possible values include:
   * SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST...
   * @param level the level applied to the logger and all its handlers
   */
  public static void setLevel(Level level) {
    LOGGER.setLevel(level);
    Handler[] handlers = LOGGER.getHandlers();
    for (Handler handler : handlers) {
      handler.setLevel(level);
    }
    LOGGER.log(Level.WARNING, "Loging level set to {0}",  LOGGER.getLevel());
  }
  public static void setLevel(String levelName) {
    // Upper-cased so "fine" works. An unknown name makes Level.parse throw
    // IllegalArgumentException.
    setLevel(Level.parse(levelName.toUpperCase()));
  }

}

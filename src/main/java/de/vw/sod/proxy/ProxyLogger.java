/*
 * Configures the shared UpdateProxy logger with a rotating file handler and a console handler,
 * both using one line format, and lets their levels change at runtime. initLogger must run before
 * the setters, because they use the static handlers it creates.
 */
package de.vw.sod.proxy;

import de.vw.sod.proxy.utils.ProxyConstants;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * ProxyLogger in order to log exceptions, warnings, messages and activities of the servers activities
 * 
 */
public final class ProxyLogger {

	/**
	 *   Logger instance
	 */
	private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);

	/**
	 * Fields: {0} time, {2} level, {1} thread name, {5} source class, {4} source method and {3}
	 * message; the second format appends the stack trace as {6}.
	 */
	private static final MessageFormat MESSAGE_FORMAT = new MessageFormat("{0,date,yyyy.MM.dd HH:mm:ss.SSS} <{2}> [{1}] {5} {4} --> {3}\n");
	private static final MessageFormat MESSAGE_FORMAT_WITH_STACK_TRACE = new MessageFormat("{0,date,yyyy.MM.dd HH:mm:ss.SSS} <{2}> [{1}] {5} {4} --> {3}\n{6}");

	/**
	 * 	Default log level for file logging.
	 */
	private static final Level DEFAULT_LOG_LEVEL = Level.FINER;
	/**
	 * Appends to existing logs and rotates through five files of about one million bytes each;
	 * because the name has no %g, FileHandler adds the generation number after a dot, as in
	 * proxy.log.0.
	 */
	private static final boolean APPEND = true;
	private static final int LIMIT = 1000000;
	private static final int COUNT = 5;

	private static ConsoleHandler consoleHandler = null;
	private static FileHandler fileHandler = null;

	/**
	 *  Hidden constructor, because all methods are static
	 */
	private ProxyLogger() {
		
	}
	
	/**
	 * Initialize Logger with file and console logging
	 *
	 * @param dirPath is the path to the logging directory
	 */
	public static void initLogger(final String dirPath) {

		try {

			// log formatter
			Formatter formatter = new Formatter() {
				
				// Synchronized, because both handlers share this formatter and its MessageFormats,
				// which are not thread-safe.
				@Override
				public synchronized String format(final LogRecord record) {
					Object[] values = new Object[7];
					values[0] = new Date(record.getMillis());
					// Takes the name of the thread doing the formatting, which for these handlers
					// is the thread that logged, renamed per task by MainSodProxy.execute.
					values[1] = Thread.currentThread().getName();
					values[2] = record.getLevel();
					values[3] = record.getMessage();
					values[4] = record.getSourceMethodName();
					values[5] = record.getSourceClassName();
					values[6] = null;
					if (record.getThrown() != null) {
						StringWriter sWriter = new StringWriter();
						PrintWriter writer = new PrintWriter(sWriter);
						record.getThrown().printStackTrace(writer);
						values[6] = sWriter.toString();
						return MESSAGE_FORMAT_WITH_STACK_TRACE.format(values);
					}
					return MESSAGE_FORMAT.format(values);
				}
				
			};

			// configure file handler
		    fileHandler = new FileHandler(dirPath + File.separator + ProxyConstants.LOG_FILE, LIMIT, COUNT, APPEND);
			fileHandler.setFormatter(formatter);
	        fileHandler.setLevel(DEFAULT_LOG_LEVEL);

			// configure console handler
	        consoleHandler = new ConsoleHandler();
			consoleHandler.setFormatter(formatter);
			consoleHandler.setLevel(Level.WARNING);	
			
			// configure logger
			LOGGER.setUseParentHandlers(false);
	        // Parent handlers were disabled just before this, so records are not printed a second
	        // time by the root handler; these two handlers are the only outputs.
	        LOGGER.addHandler(fileHandler);
	        LOGGER.addHandler(consoleHandler);
			// The logger level caps both handlers: at FINER the file receives FINER and above,
			// while the console receives only WARNING and above.
			LOGGER.setLevel(DEFAULT_LOG_LEVEL);
			LOGGER.info("logger is initialized"); 

		} catch (IOException e) {
			System.err.append("logger cannot be started: " + e.getMessage());
			// The level setters need the handlers, so the proxy does not run without them.
			ProxyIPC.exit(ExitCode.ERROR_INITIALIZE_LOGGING);
		}

	}


    /**
     * Set new console log level
     * @param newLevel is the new log level for console logging
     */
    public static void setConsoleLevel(final String newLevel) {
		try {
			// Level.parse accepts a level name or number and throws IllegalArgumentException
			// otherwise; that exception is logged, and the level stays unchanged.
			Level logLevel = Level.parse(newLevel);
			consoleHandler.setLevel(logLevel);
			LOGGER.log(Level.INFO, "new console log level: " + logLevel);
		} catch (IllegalArgumentException e) {
			LOGGER.log(Level.WARNING, "the console log level '" + newLevel + "' isn't supported");
		}

    }

    /**
     * Set new file log level
     * @param newLevel is the new log level for file logging
     */
    public static void setFileLevel(final String newLevel) {
		try {
			Level logLevel = Level.parse(newLevel);
			fileHandler.setLevel(logLevel);
			// Also sets the logger level, because it gates every handler: setting it below FINER
			// lets a finer console level take effect, and raising it silences the console as well.
			LOGGER.setLevel(logLevel);
			LOGGER.log(Level.INFO, "new file log level: " + logLevel);
		} catch (IllegalArgumentException e) {
			LOGGER.log(Level.WARNING, "the file log level '" + newLevel + "' isn't supported");
		}

    }
}

/*
 * Provides static, level-filtered logging through a Logger obtained from Manager. The class
 * initializer reads PropertyConfig and points output at a file, at System.err, or at both when
 * Dispatch.controlFlag is nonzero. logImmediately(int, PrintStream) sets currentLevel, hands the
 * stream to the logger and writes a header of environment details. log() drops messages above
 * currentLevel and stamps the rest with the time in milliseconds, optional free memory and a level
 * prefix. When rotationInterval is nonzero, log() counts messages and reopens logFileName under a
 * new timestamped name.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Logger;
import com.lantelio.spi.Manager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Log {

	/**
	 * Fetched once at class load; log() silently drops every message while this is null.
	 */
	private static Logger logger = (Logger) Manager.get(Log.class, Logger.class);
	/**
	 * Levels run from 0 to 3 and index levelPrefixes and levelNames, which each hold four entries.
	 */
	static final int LEVEL_NONE = 0;
	static final int LEVEL_ERROR = 1;
	static final int LEVEL_WARN = 2;
	static final int LEVEL_DEBUG = 3;
	
	static final String[] levelPrefixes = new String[] {"", decode(""), decode(""), decode("")};
	static final String[] levelNames = new String[] {decode(""), decode(""), decode(""), decode("")};
	static SimpleDateFormat dateFormat = new SimpleDateFormat(decode(""));
	
	static final boolean timestamped = true;
    static final boolean autoFlush = true;

	/**
	 * Shared by log(), rotateIfDue() and logImmediately(); a message passes when its level is at
	 * most this value.
	 */
	static int currentLevel = LEVEL_DEBUG;
	// number of messages after which a new log file is opened; 0 disables this
	static long rotationInterval = 0;
	static long messageCount = 0;
	/**
	 * Holds the name as given, without the inserted timestamp, so each rotation derives its new
	 * name from the same base.
	 */
	static String logFileName = null;
	/**
	 * Read once at class load; when true, every logged line carries Runtime.freeMemory().
	 */
	static boolean includeMemory = PropertyConfig.isMemoryLogged();
	
	
	public static boolean enabled;
	
	static {
		// Field initializers above run first, so the logger and prefix arrays are ready.
		// rotationInterval is read only after this first open, so that open inserts a timestamp
		// only when isTimestampedLogFile is true.
		String file = PropertyConfig.getLogFile();
		int logLevel = PropertyConfig.getLogLevel();
		if (logLevel != LEVEL_NONE) {
			if (file != null) {
				logImmediately(logLevel, file);
				if (Dispatch.controlFlag != 0) {
					logImmediately(logLevel, System.err);
				}
			}
			else {
				logImmediately(logLevel, System.err);
			}
		}
		rotationInterval = PropertyConfig.getLogRotationInterval();
	}

	static boolean isDebugEnabled() {
		return currentLevel >= LEVEL_DEBUG;
	}
	
	/**
	 * On failure, the error goes to System.err, and the level and output stay as they were.
	 */
	public static void logImmediately(int logLevel, String fileName) {
		logFileName = fileName;
		try {
            // Inserts the timestamp before the last dot, so "app.log" becomes "app" plus the
            // timestamp plus ".log", and each reopen gets a distinct file. A name with no dot is
            // kept unchanged, so every reopen truncates the same file.
            if (rotationInterval != 0 || PropertyConfig.isTimestampedLogFile()) {
                // provide unique filenames for periodic logs
                int p = fileName.lastIndexOf('.');
                if (p >= 0) {
                    String ext = fileName.substring(p);
                    fileName = fileName.substring(0, p) + timestamp() + ext;
                }
            }
			// Goes to the previous output at the previous level, because the switch happens in the
			// next call.
			logDebug(decode("") + fileName);
			logImmediately(logLevel, new PrintStream(new FileOutputStream(fileName)));
		}
		catch (IOException e) {
			System.err.println(ErrorMessages.translate(ErrorMessages.CANNOT_CREATE_LOG_FILE, e));
		}
	}
	
	private static String timestamp() {
		return new SimpleDateFormat(decode("")).format(new Date());
	}

	/**
	 * An invalid level throws before any state changes, and the range check keeps
	 * levelNames[currentLevel] in bounds.
	 */
	public static synchronized void logImmediately(int logLevel, PrintStream out) {
		if (logLevel < 0 || logLevel > LEVEL_DEBUG) {
			throw new RuntimeException(ErrorMessages.LOG_IMMEDIATELY_INVALID_LOG_LEVEL);
		}
		// Logged before the switch, so the note lands in the old destination.
		if (out == System.err) {
			logDebug(decode(""));
		}
		if (out == System.out) {
			logDebug(decode(""));
		}

		currentLevel = logLevel;

		logger.suggestOutput(out);

		// Header lines go straight to logger.println, not through log(), so currentLevel does not
		// filter them here.
		logger.println(Log.LEVEL_WARN, new StringBuffer().append(decode("")).append(BuildInfo.versionText).append(decode("")).append(new Date()).append(decode("")).append(currentLevel).append(decode("")).append(levelNames[currentLevel]).append("").toString());
		logger.println(Log.LEVEL_WARN, new StringBuffer().append(decode("")).append(Dispatch.bannerInfo).toString());
		try {
			// Object is loaded by the bootstrap loader, which returns null, so the alternate text
			// is printed in that case.
			ClassLoader loader = new Object().getClass().getClassLoader();
			logger.println(Log.LEVEL_WARN, new StringBuffer().append(decode("")).append(loader == null ? (Object)decode("") : (Object)loader).toString());
		}
		catch (Throwable e) {
			logger.println(Log.LEVEL_WARN, decode(""));
		}
		// Catching Throwable covers property access refused by a security manager, so the header
		// never aborts the switch.
		try {
			String value = System.getProperty(decode(""));
			logger.println(Log.LEVEL_WARN, decode("") + value);

			value = System.getProperty(decode(""));
			logger.println(Log.LEVEL_WARN, decode("") + value);

			value = System.getProperty(decode(""));
			logger.println(Log.LEVEL_WARN, decode("") + value);

			value = System.getProperty(decode(""));
			logger.println(Log.LEVEL_WARN, decode("") + value);

			value = new StringBuffer().append(decode("")).append(System.getProperty(decode(""))).append("").append(System.getProperty(decode(""))).append("").append(System.getProperty(decode(""))).toString();
			logger.println(Log.LEVEL_WARN, value);
		}
		catch (Throwable e) {
			logger.println(Log.LEVEL_WARN, decode(""));
		}
	}

	static void logError(String s) {
		log(LEVEL_ERROR, s);
	}

	static void logDebug(String s) {
		log(LEVEL_DEBUG, s);
	}

	/**
	 * Throwing and catching captures the caller's current stack, so it can be logged at debug
	 * level without a real error.
	 */
	public static void printStackTrace() {
		try {
			throw new Exception(ErrorMessages.DELIBERATE_EXCEPTION);
		}
		catch (Exception e) {
			StringWriter writer = new StringWriter();
			PrintWriter pout = new PrintWriter(writer);
			e.printStackTrace(pout);
			pout.flush();
			logDebug(writer.toString());
		}
	}
	
	public static void printStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		PrintWriter pout = new PrintWriter(writer);
		t.printStackTrace(pout);
		pout.flush();
		logDebug(writer.toString());
	}
	
	/**
	 * Synchronized so concurrent log() calls count exactly. With an interval of 3, the first two
	 * calls only count, and the third resets the count to 0 and reopens the file.
	 */
	private static synchronized void rotateIfDue() {
		++messageCount;
		if (messageCount >= rotationInterval) {
			messageCount = 0;	
			// logging to a stream: there is no file to reopen
			if (logFileName != null)
				logImmediately(currentLevel, logFileName);
		}
	}
	
	/**
	 * With currentLevel at 2, levels 1 and 2 are written and level 3 is dropped. level must lie
	 * between 0 and 3, because it also indexes levelPrefixes.
	 */
	public static void log(int level, String s) {
		if (logger != null && currentLevel >= level) {
			if (rotationInterval != 0) {
				rotateIfDue();
			}
			String footprint = includeMemory ? new StringBuffer().append(decode("")).append(Runtime.getRuntime().freeMemory()).append("").toString() : "";
			// The line format is milliseconds, then the memory footprint, a space, the level
			// prefix and the message.
			logger.println(level, new StringBuffer().append(System.currentTimeMillis()).append(footprint).append(" ").append(levelPrefixes[level]).append(s).toString());
		}
	}

	public static void flush() {
		logger.flush();
	}
	

	// XOR-decodes an encoded string constant with a repeating five-value key
	private static String decode(String s) {
		// XOR is its own inverse, so running this twice returns the input; position 7 uses the
		// case 2 key because 7 % 5 is 2.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 32;
					break;
				case 1:
					key = 97;
					break;
				case 2:
					key = 117;
					break;
				case 3:
					key = 54;
					break;
				default:
					key = 56;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}

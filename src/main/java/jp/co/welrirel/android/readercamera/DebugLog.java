/*
 * Gives the package static logging calls by level, each taking a tag and a message. Because every
 * body is empty, callers still build their message strings but nothing is output; changing logging
 * behavior means filling in these bodies.
 */
package jp.co.welrirel.android.readercamera;

/**
 * Logging entry points; every method is a no-op.
 */
public class DebugLog {

	/**
	 * Error log entry point; does nothing.
	 * @param tag Log tag
	 * @param msg Log message
	 */
	public static void error(String tag, String msg) {
	}
	
	/**
	 * Debug log entry point; does nothing.
	 * @param tag Log tag
	 * @param msg Log message
	 */
	public static void debug(String tag, String msg) {
	}

	/**
	 * Info log entry point; does nothing.
	 * @param tag Log tag
	 * @param msg Log message
	 */
	public static void info(String tag, String msg) {
	}

	/**
	 * Verbose log entry point; does nothing.
	 * @param tag Log tag
	 * @param msg Log message
	 */
	public static void verbose(String tag, String msg) {
	}

	/**
	 * Warning log entry point; does nothing.
	 * @param tag Log tag
	 * @param msg Log message
	 */
	public static void warning(String tag, String msg) {
	}

	private static boolean enabled = false;
	private static StringBuilder buffer = null;
}

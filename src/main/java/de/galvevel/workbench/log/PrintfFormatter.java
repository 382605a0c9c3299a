package de.galvevel.workbench.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.logging.Formatter;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * A very simple Formatter.
 */
public class PrintfFormatter extends Formatter {

	private static final String CLASS_NAME = PrintfFormatter.class.getName();
	private static final String STRIP_LINE_BREAKS = ".stripLineBreaks";
	private static final String FORMAT = ".format";
	private static final String APPEND_STACKTRACE = ".appendStackTrace";

	/**
	 * Argument order: 1 level, 2 millis, 3 thread id, 4 source class, 5 source method, 6 logger
	 * name, 7 sequence number, 8 thrown, 9 parameters, 10 message. %1$7.7s pads or cuts the level
	 * to exactly 7 characters.
	 */
	private static final String DEFAULT_MESSAGE_FORMAT =
			"%1$7.7s|%2$tY.%2$tm.%2$td %2$tH:%2$tM:%2$tS.%2$tL|%3$6d|%10$s";

	private boolean stripLineBreaks;
	private String format;
	private boolean appendStacktrace;

	/**
	 * Constructor. Reads its settings from the LogManager properties.
	 */
	public PrintfFormatter() {
		final LogManager manager = LogManager.getLogManager();

		// Each key is the class name plus a suffix, e.g.
		// de.galvevel.workbench.log.PrintfFormatter.format.
		stripLineBreaks = getBooleanProperty(manager, CLASS_NAME + STRIP_LINE_BREAKS, false);
		appendStacktrace = getBooleanProperty(manager, CLASS_NAME + APPEND_STACKTRACE, true);
		format = getStringProperty(manager, CLASS_NAME + FORMAT, DEFAULT_MESSAGE_FORMAT);
	}

	/**
	 * Actual format method calls String#format().
	 *
	 * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
	 */
	@Override
	public String format(final LogRecord record) {
		// %1$7.7s %2$tY.%2$tm.%2$td %2$tH:%2$tM:%2$tS.%2$tL %3$6d %10$s

		final String level = record.getLevel().toString();
		final long millis = record.getMillis();
		final long threadId = record.getLongThreadID();
		final String sourceClassName = record.getSourceClassName();
		final String sourceMethodName = record.getSourceMethodName();
		final String loggerName = record.getLoggerName();
		final long sequenceNumber = record.getSequenceNumber();
		final Throwable thrown = record.getThrown();
		// The raw message is used and its {0} placeholders are not filled in. Parameters appear
		// only through %9$s, as "null" when there are none.
		final String parameters = Arrays.toString(record.getParameters());

		String message = record.getMessage();
		if (stripLineBreaks && message != null) {
			// Backslashes are doubled first so a literal "\n" in the text stays distinct from an
			// escaped line break: a\b becomes a\\b, and a newline becomes the two characters \n.
			// Carriage returns are kept.
			message = message.replaceAll("\\\\", "\\\\\\\\")
					.replaceAll("\\n", "\\\\n");
		}

		// @formatter:off
		String logMessage = String.format(format, level, millis, threadId, sourceClassName,
				sourceMethodName, loggerName, sequenceNumber, thrown, parameters, message) + "\n";
		// @formatter:on
		if (appendStacktrace && thrown != null) {
			// The stack trace follows the newline and is not affected by stripLineBreaks, so it
			// spans several lines.
			logMessage += getStacktrace(thrown);
		}

		return logMessage;
	}

	/**
	 * Formats a Throwable's stack trace for output.
	 *
	 * @param thrown
	 *            A Throwable whose stack trace is to be formatted.
	 * @return A formatted version of Throwable's stack trace.
	 */
	protected String getStacktrace(final Throwable thrown) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);

		thrown.printStackTrace(pw);

		final String retval = sw.toString();
		pw.close();

		return retval;
	}

	/**
	 * Gets a property value.
	 *
	 * @param manager
	 *            The global LogManager instance
	 * @param name
	 *            Name of the property to be returned.
	 * @return Property value.
	 */
	protected String getProperty(final LogManager manager, final String name) {
		return manager.getProperty(name);
	}

	/**
	 * Gets a String property value.
	 *
	 * @param manager
	 *            The global LogManager instance
	 * @param name
	 *            Name of the property to be returned.
	 * @param defaultValue
	 *            A default value for return if name property is undefined.
	 * @return A String property value.
	 */
	protected String getStringProperty(final LogManager manager, final String name, final String defaultValue) {
		String val = getProperty(manager, name);

		if (val == null) {
			return defaultValue;
		} else {
			// The value is trimmed, so leading or trailing spaces in a configured format are lost.
			return val.trim();
		}
	}

	/**
	 * Gets a Boolean property value.
	 *
	 * @param manager
	 *            The global LogManager instance
	 * @param name
	 *            Name of the property to be returned.
	 * @param defaultValue
	 *            A default value for return if name property is undefined
	 * @return A Boolean property value.
	 */
	protected boolean getBooleanProperty(final LogManager manager, final String name, final boolean defaultValue) {
		String val = getProperty(manager, name);

		if (val == null) {
			return defaultValue;
		}

		// Matching ignores case; any value other than true/1/false/0, e.g. "yes", gives the
		// default.
		val = val.toLowerCase();
		if (val.equals("true") || val.equals("1")) {
			return true;
		} else if (val.equals("false") || val.equals("0")) {
			return false;
		}

		return defaultValue;
	}
}

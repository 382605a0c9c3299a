package de.galvevel.workbench.log;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.Version;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.entity.Config;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.entity.Property;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javafx.application.Platform;

/**
 * Class to provide static care logging methods.
 *
 */
public class LogUtilities {

	/**
	 * Relative name, resolved against this class's package.
	 */
	private static final String LOGGING_PROPERTIES = "logging.properties";

	/**
	 * Constructor.
	 */
	private LogUtilities() {

	}

	/**
	 * Init the logging.
	 */
	public static void initLogging() {
		// If the resource is missing, is is null, load throws, and the catch below leaves
		// java.util.logging at its defaults.
		try (InputStream is = LogUtilities.class.getResourceAsStream(LOGGING_PROPERTIES)) {
			Properties properties = new Properties();
			properties.load(is);

			Config config = ConfigModel.getInstance().getConfig();
			String loggingPath = config.getLoggingPath();
			File dir = new File(loggingPath);
			// Falls back to %h (the user home in FileHandler patterns) when the configured
			// directory cannot be created or is not a directory.
			if (!dir.exists() && !dir.mkdirs() || !dir.isDirectory()) {
				loggingPath = "%h";
			}
			// %u is FileHandler's unique number, so a second running instance writes
			// workbench1.log instead of clashing with workbench0.log.
			properties.setProperty("java.util.logging.FileHandler.pattern", loggingPath + "/workbench%u.log");

			String logLevel = config.getLogLevel();
			// Level.parse below throws on an unknown name, but only after this configuration has
			// already been applied.
			properties.setProperty("de.galvevel.level", logLevel);

			List<Property> logProperties = config.getLogProperties();
			// User log properties are added last, so they override the pattern and level set
			// above.
			for (Property property : logProperties) {
				properties.put(property.getKey(), property.getValue());
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The round trip is needed because readConfiguration takes a stream. store escapes
			// non-ASCII characters, so decoding the bytes as UTF-8 later gives the same text.
			properties.store(bos, "datasqill log configuration");
			bos.close();
			byte[] bytes = bos.toByteArray();
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

			// This replaces the whole java.util.logging configuration, including handlers set up
			// earlier.
			LogManager.getLogManager().readConfiguration(byteArrayInputStream);

			Logger logger = Logger.getLogger(LogUtilities.class.getName());
			// The banner is logged at the configured level itself, so it is written whatever level
			// is chosen.
			Level level = Level.parse(logLevel);
			logger.log(level, "\n\n++++++++++++ Starting ++++++++++++");
			logger.log(level, "Application: " + Version.getTitle());
			logger.log(level, "Version: " + Version.getVersion());
			logger.log(level, "Vendor: " + Version.getVendor());
			logger.log(level, "Vendor Id: " + Version.getVendorId());
			logger.log(level, "Commit Year: " + Version.getCommitYear());
			logger.log(level, "Commit Hash: " + Version.getCommitHash());
			logger.log(level, "Commit Datetime: " + Version.getCommitDateTime());

			RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
			List<String> vmArgs = runtimeMXBean.getInputArguments();
			logger.log(level, "VM Args: " + vmArgs.toString());

			logger.log(level, "Log level set to " + logLevel);
			logger.log(level, "Log path set to " + loggingPath);

			String message = new String(bytes, StandardCharsets.UTF_8).trim();
			logger.log(level, message);

			// Java
			String[] keys = new String[] { "java.runtime.name", "java.vendor", "java.version", "java.runtime.version",
					"java.home", "java.vm.name", "java.vm.vendor", "java.vm.version" };
			for (String key : keys) {
				logger.log(level, key + ": " + System.getProperty(key));
			}

			String classpath = System.getProperty("java.class.path");
			String[] paths = classpath.split(File.pathSeparator);

			List<File> jarFiles = new ArrayList<>();
			for (String path : paths) {
				File file = new File(path);

				// Only .jar files are listed. Directories are searched recursively for jars, and
				// every other entry is skipped.
				if (file.isFile() && path.endsWith(".jar")) {
					jarFiles.add(file);
				} else if (file.isDirectory()) {
					List<File> jars = findJarFilesInDirectory(file);
					jarFiles.addAll(jars);
				}
			}
			StringBuilder sb = new StringBuilder();
			sb.append("Classpath\n");
			for (File jarfile : jarFiles) {
				sb.append(jarfile.getAbsolutePath());
				sb.append("\n");
			}
			logger.log(level, sb.toString().trim());
		} catch (Exception e) {
			Logger logger = Logger.getLogger(LogUtilities.class.getName());
			logger.setLevel(Level.INFO);
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Function to find all JAR files in directory.
	 *
	 * @param dir
	 *            class path directory
	 * @return a list of all JAR files
	 */
	private static List<File> findJarFilesInDirectory(File dir) {
		List<File> jarFiles = new ArrayList<>();

		// listFiles returns null for an unreadable directory, which gives an empty list.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(".jar")) {
					jarFiles.add(file);
				} else if (file.isDirectory()) {
					jarFiles.addAll(findJarFilesInDirectory(file));
				}
			}
		}

		return jarFiles;
	}

	/**
	 * Log severe exceptions and show an error dialog.
	 *
	 * @param logger
	 *            message logger
	 * @param activity
	 *            what the application was doing
	 * @param e
	 *            the exception
	 */
	public static void logSevereExceptionAndShowDialog(Logger logger, String activity, Throwable e) {
		logSevereExceptionAndShowDialog(logger, activity, null, e);
	}

	/** Log severe exceptions and show an error dialog (no activity given). */
	public static void logSevereExceptionAndShowDialog(Logger logger, Throwable e) {
		logSevereExceptionAndShowDialog(logger, null, null, e);
	}

	/**
	 * Log severe exceptions and show an error dialog.
	 *
	 * @param logger
	 *            message logger
	 * @param activity
	 *            what the application was doing (activity / operation context)
	 * @param target
	 *            optional affected resource (e.g. endpoint URL, environment name)
	 * @param e
	 *            the exception
	 */
	public static void logSevereExceptionAndShowDialog(Logger logger, String activity, String target, Throwable e) {
		// Sonar: Recover errors and java.lang.VirtualMachineError shouldn't be caught
		if (e instanceof VirtualMachineError) {
			// VirtualMachineError is neither logged nor shown in a dialog.
			return;
		}
		try {
			logger.log(Level.SEVERE, buildLogMessage(activity, target, e), e);
		} catch (Throwable ignored) {
			// Logging must not prevent the error dialog below (e.g. broken java.util.logging config).
		}
		if (e instanceof DatasqillException datasqillException) {
			// DatasqillException is passed to its own errorDialog overload; every other Throwable
			// uses the generic one.
			showErrorDialogUnlessHeadless(() -> DialogDefault.errorDialog(activity, target, datasqillException));
		} else {
			showErrorDialogUnlessHeadless(() -> DialogDefault.errorDialog(activity, target, e));
		}
	}

	/**
	 * Example: a message of "timeout", activity "Save" and target "prod" give "timeout\nActivity:
	 * Save — prod". With no message and no context the result is "Error".
	 */
	private static String buildLogMessage(String activity, String target, Throwable e) {
		String technical = technicalErrorMessage(e);
		String activityContext = formatActivityContext(activity, target);
		if (technical != null && !technical.isBlank()) {
			if (activityContext == null) {
				return technical;
			}
			return technical + "\nActivity: " + activityContext;
		}
		return activityContext != null ? activityContext : "Error";
	}

	private static String technicalErrorMessage(Throwable e) {
		// The DatasqillError message takes precedence over the exception's own message.
		if (e instanceof DatasqillException datasqillException && datasqillException.getDatasqillError() != null) {
			return datasqillException.getDatasqillError().getMessage();
		}
		return e != null ? e.getMessage() : null;
	}

	private static String formatActivityContext(String activity, String target) {
		String context = activity != null ? activity.trim() : "";
		if (target != null && !target.isBlank()) {
			context = context.isEmpty() ? target.trim() : context + " — " + target.trim();
		}
		return context.isEmpty() ? null : context;
	}

	/**
	 * Log severe exceptions and show an error dialog.
	 *
	 * @param logger
	 *            message logger
	 * @param message
	 *            text
	 * @param stackTrace
	 *            stackTrace
	 */
	public static void logSevereExceptionAndShowDialog(Logger logger, String message, String stackTrace) {
		try {
			logger.log(Level.SEVERE, stackTrace);
		} catch (Throwable ignored) {
			// Do not skip the error dialog.
		}

		if (isHeadlessUi()) {
			return;
		}

		// The dialog is shown directly when already on the FX thread. The Throwable overloads
		// always go through runLater.
		if (Platform.isFxApplicationThread()) {
			DialogDefault.stackTraceDialog("Error", message, stackTrace, false);
		} else {
			Platform.runLater(() -> DialogDefault.stackTraceDialog("Error", message, stackTrace, false));
		}
	}

	private static boolean isHeadlessUi() {
		// True only when the system property is "true", ignoring case.
		return Boolean.getBoolean("java.awt.headless");
	}

	private static void showErrorDialogUnlessHeadless(Runnable showDialog) {
		if (isHeadlessUi()) {
			return;
		}
		Platform.runLater(showDialog);
	}

	/**
	 * Method to start logging of performance.
	 *
	 * @param logger
	 *            the related logger required
	 * @param caller
	 *            the class caller
	 * @param message
	 *            an appropriate message
	 * @return updated timestamp in ms
	 */
	public static long startPerformanceLog(Logger logger, String caller, String message) {
		// Returns 0 when INFO is disabled. stopPerformanceLog checks the level again, so both
		// calls must see the same level for "took" to be an elapsed time.
		long start = 0L;
		if (logger.isLoggable(Level.INFO)) {
			start = System.currentTimeMillis();
			final String prefix = "[PERFORMANCE] START ";
			logger.info(prefix + caller + " " + message);
		}
		return start;
	}

	/**
	 * Method to log performance.
	 *
	 * @param logger
	 *            the related logger required
	 * @param caller
	 *            the class caller
	 * @param message
	 *            an appropriate message
	 * @param startTime
	 *            the start timestamp in ms
	 */
	public static void stopPerformanceLog(Logger logger, String caller, String message, long startTime) {
		if (logger.isLoggable(Level.INFO)) {
			final String prefix = "[PERFORMANCE] STOP ";
			logger.info(prefix + caller + " " + message + ", took " + (System.currentTimeMillis() - startTime) + " ms");
		}
	}
}

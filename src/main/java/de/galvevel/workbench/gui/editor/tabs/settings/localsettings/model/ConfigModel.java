/*
 * Holds the local GUI settings in a single shared instance, in two forms: ConfigJson as written to
 * the settings file and Config for the form. loadConfig reads the file; if there is none, it
 * migrates from older sources or defaults and writes the result. It then fills in defaults, builds
 * the Config, sets the two observable display flags and applies the SSL settings for the auth
 * server. saveSettings goes the other way: it copies Config into ConfigJson and writes the file.
 * It therefore needs a Config from loadConfig or setConfig first.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model;

import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.datasqill.security.properties.DatasqillProperties;
import de.galvevel.workbench.crypto.Base64;
import de.galvevel.workbench.datasource.config.ConfigCatalog;
import de.galvevel.workbench.gui.App;
import de.galvevel.workbench.gui.UserPreferences;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.entity.Config;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.entity.ConfigJson;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.entity.Property;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class ConfigModel {

	private static final Logger LOGGER = Logger.getLogger(ConfigModel.class.getName());

	/**
	 * Created eagerly; the private constructor means getInstance is the only way to obtain it.
	 */
	private static final ConfigModel INSTANCE = new ConfigModel();

	private static final String AUTH_PROPERTIES_FILE = "datasqill-auth.properties";

	private static final String LEGACY_FOLLOW_NAVIGATION_PATH_KEY = "followNavigationPath";

	/** Active configuration document (mirrors {@link ConfigJson} for UI and in-process use). */
	private Config config;

	/** Settings as stored in the local settings file. */
	private ConfigJson configJson;

	/**
	 * Set from outside via setConfigCatalog and read through the static getConfigCatalog.
	 */
	private ConfigCatalog configCatalog;

	/**
	 * Observable copies of JSON flags, set by loadConfig and the apply methods so listeners see
	 * changes at once.
	 */
	private final BooleanProperty useLineStyleArrows = new SimpleBooleanProperty(false);

	private final BooleanProperty followNavigationPath = new SimpleBooleanProperty(false);

	/** Legacy Java Preferences root — used only for first-run migration. */
	private final Preferences userPreferences = Preferences.userRoot().node("de/galvevel/workbench/config");

	/**
	 * These preference keys are read only by loadFromPreferences during first-run migration.
	 */
	private static final String SQTS_LOG_LEVEL = "sqts_logLevel";

	private static final String SQTS_LOG_PATH = "sqts_logPath";

	private static final String SQTS_LOG_PROPERTIES = "sqts_logProperties";

	private static final String SQTS_PWD = "sqts_pwd";

	private static final String SQTS_URL = "sqts_url";

	private static final String SQTS_USR = "sqts_usr";


	public static ConfigModel getInstance() {

		return INSTANCE;
	}


	public void setConfigCatalog(ConfigCatalog configCatalog) {

		this.configCatalog = configCatalog;
	}


	public static ConfigCatalog getConfigCatalog() {

		return getInstance().configCatalog;
	}


	/**
	 * Only logs; no settings exist until loadConfig runs.
	 */
	private ConfigModel() {

		LOGGER.config("Constructor called");

		Logger.getLogger("").config("Root: Constructor called");
	}


	/**
	 * Persist GUI settings to the local settings file.
	 */
	public void saveSettings() {

		// Copies the form values into configJson first, so the file gets the current edits rather
		// than the values last loaded.
		syncConfigJsonFromConfig();

		Path path = App.getLocalSettingsFile();

		try {

			ConfigJson.save(path, configJson);

			LOGGER.info("Saved GUI settings to " + path.toAbsolutePath());

		} catch (Exception e) {

			LOGGER.log(java.util.logging.Level.SEVERE, "Failed to save GUI settings to " + path, e);

			// Any write failure surfaces as an unchecked exception after logging.
			throw new RuntimeException("Failed to save GUI settings to " + path, e);
		}
	}


	/**
	 * Load GUI settings from the local settings file.
	 * If missing, performs one-time migration from legacy encrypted JSON files or Java Preferences.
	 *
	 * @throws DatasqillException if the settings cannot be loaded or created
	 */
	public void loadConfig() throws DatasqillException {

		LOGGER.config("init called");

		Path path = App.getLocalSettingsFile();

		try {

			// A null result is taken to mean there is no settings file yet.
			configJson = ConfigJson.loadIfExists(path);

			if (configJson == null) {

				configJson = migrateOrDefaults();

				// Writing the migrated or default settings at once means migration runs only while
				// no settings file exists.
				ConfigJson.save(path, configJson);

				LOGGER.info("Created GUI settings at " + path.toAbsolutePath());
			}

			ConfigJson.ensureDefaults(configJson);

			applyConfigJsonToConfig();

			// The two flags are set only after ensureDefaults and the Config rebuild, so they
			// reflect the completed JSON.
			useLineStyleArrows.set(configJson.isUseLineStyleArrowsEnabled());

			followNavigationPath.set(resolveFollowNavigationPath(configJson));

			// Runs last because it reads useAuthServer from the configJson just loaded.
			applyAuthSystemProperties();

		} catch (Exception e) {

			LOGGER.log(java.util.logging.Level.SEVERE, "Failed to load GUI settings from " + path, e);

			// Every failure, including a failed first save, is rethrown as a settings-load error.
			throw new DatasqillException(DatasqillErrorID.ERR_GUI_SETTINGS_LOAD, "gui", "Load GUI settings file", "ConfigModel.loadConfig", e);
		}
	}


	/**
	 * One-time migration sources (in order): legacy home file, legacy app-dir file, Java Preferences, defaults.
	 */
	private ConfigJson migrateOrDefaults() throws Exception {

		// The first source found wins. If the legacy home file exists, the app-dir file and
		// Preferences are never read.
		Path legacyHome = ConfigJson.legacyHomeSettingsFile();

		if (Files.isRegularFile(legacyHome) == true) {

			LOGGER.info("Migrating legacy settings from " + legacyHome);

			return ConfigJson.fromLegacyEncryptedJson(legacyHome, true);
		}

		Path legacyApp = ConfigJson.legacyAppDirSettingsFile();

		if (Files.isRegularFile(legacyApp) == true) {

			LOGGER.info("Migrating legacy settings from " + legacyApp);

			return ConfigJson.fromLegacyEncryptedJson(legacyApp, true);
		}

		ConfigJson fromPrefs = loadFromPreferences();

		if (fromPrefs != null) {

			LOGGER.info("Migrating GUI settings from Java Preferences");

			return fromPrefs;
		}

		return ConfigJson.defaults();
	}


	/**
	 * Read legacy credentials from Java Preferences (migration only).
	 */
	private ConfigJson loadFromPreferences() {

		try {

			String usr = userPreferences.get(SQTS_USR, null);

			String url = userPreferences.get(SQTS_URL, null);

			// Returns null when both user and URL are missing or empty, so migration falls back to
			// defaults even if log settings exist in Preferences.
			if ((usr == null || usr.isEmpty()) && (url == null || url.isEmpty())) {

				return null;
			}

			ConfigJson settings = ConfigJson.defaults();

			if (url != null && url.isEmpty() == false) {

				settings.getConfigurationDB().setUrl(url);
			}

			if (usr != null && usr.isEmpty() == false) {

				settings.getConfigurationDB().setUsr(usr);
			}

			String pwdEncoded = userPreferences.get(SQTS_PWD, null);

			if (pwdEncoded != null && pwdEncoded.isEmpty() == false) {

				// The stored password is Base64-encoded and is decoded before it goes into the
				// settings.
				settings.getConfigurationDB().setPwd(Base64.decode(pwdEncoded));
			}

			String logPath = userPreferences.get(SQTS_LOG_PATH, null);

			if (logPath != null && logPath.isEmpty() == false) {

				settings.getLogging().setLogPath(logPath);
			}

			String logLevel = userPreferences.get(SQTS_LOG_LEVEL, null);

			if (logLevel != null && logLevel.isEmpty() == false) {

				settings.getLogging().setLogLevel(logLevel);
			}

			// A count of -1 means no list was stored and the defaults stay. A count of 0 replaces
			// them with an empty list. With count 3 and entry 1 missing its value, two properties
			// are kept.
			int count = userPreferences.getInt(SQTS_LOG_PROPERTIES + ".count", -1);

			if (count >= 0) {

				List<Property> logProperties = new ArrayList<>();

				for (int i = 0; i < count; i++) {

					String key = userPreferences.get(SQTS_LOG_PROPERTIES + "." + i + ".key", null);

					String value = userPreferences.get(SQTS_LOG_PROPERTIES + "." + i + ".value", null);

					if (key != null && value != null) {

						logProperties.add(new Property(key, value));
					}
				}

				settings.getLogging().setLogProperties(logProperties);
			}

			return settings;

		} catch (Exception e) {

			LOGGER.log(java.util.logging.Level.WARNING, "Could not migrate Preferences", e);

			// Any read error is logged and treated as no Preferences data, so migration uses
			// defaults.
			return null;
		}
	}


	private void applyConfigJsonToConfig() {

		ConfigJson.ConfigurationDB db = configJson.getConfigurationDB();

		ConfigJson.Logging logging = configJson.getLogging();

		// Missing sections are filled with a local H2 TCP repository connection and with logging
		// to the user home at SEVERE. Both are written back so later saves include them.
		if (db == null) {

			db = new ConfigJson.ConfigurationDB(
					"jdbc:h2:tcp:localhost:9092/datasqill;AUTOCOMMIT=false;SCHEMA=DATASQILL_REPOSITORY",
					"datasqill_repository", "");

			configJson.setConfigurationDB(db);
		}

		if (logging == null) {

			logging = new ConfigJson.Logging(new File(System.getProperty("user.home")).toPath().toString(), "SEVERE", new ArrayList<>());

			configJson.setLogging(logging);
		}

		// A null property list becomes an empty list for the Config only; configJson keeps its
		// null.
		List<Property> props = logging.getLogProperties() == null ? new ArrayList<>() : logging.getLogProperties();

		config = new Config(
				db.getUrl(),
				db.getUsr(),
				db.getPwd(),
				logging.getLogPath(),
				logging.getLogLevel(),
				props);
	}


	/**
	 * Creates any missing JSON sections, then overwrites the six database and logging values from
	 * config; config must not be null here.
	 */
	private void syncConfigJsonFromConfig() {

		if (configJson == null) {

			configJson = ConfigJson.defaults();
		}

		if (configJson.getConfigurationDB() == null) {

			configJson.setConfigurationDB(new ConfigJson.ConfigurationDB());
		}

		if (configJson.getLogging() == null) {

			configJson.setLogging(new ConfigJson.Logging());
		}

		configJson.getConfigurationDB().setUrl(config.getUrl());

		configJson.getConfigurationDB().setUsr(config.getUsr());

		configJson.getConfigurationDB().setPwd(config.getPwd());

		configJson.getLogging().setLogPath(config.getLoggingPath());

		configJson.getLogging().setLogLevel(config.getLogLevel());

		configJson.getLogging().setLogProperties(config.getLogProperties());

		// A missing or blank auth URL is replaced by a fixed localhost default before saving.
		if (configJson.getAuth() == null || configJson.getAuth().isBlank() == true) {

			configJson.setAuth("https://localhost:17473");
		}
	}


	public boolean useAuthServer() {

		// False when no settings have been loaded or created yet.
		return configJson != null && configJson.useAuthServer();
	}


	public void setUseAuthServer(boolean useAuthServer) {

		ensureConfigJson();

		configJson.setUseAuthServer(useAuthServer);
	}


	public String getAuthUrl() {

		ensureConfigJson();

		// Also stores the default in configJson, so a later save writes it.
		if (configJson.getAuth() == null || configJson.getAuth().isBlank() == true) {

			configJson.setAuth("https://localhost:17473");
		}

		return configJson.getAuth();
	}


	public String getAuthControlUrl() {

		ensureConfigJson();

		String authUrl = getAuthUrl();

		if (authUrl == null || authUrl.isBlank() == true) {

			authUrl = "https://localhost:17473";
		}

		// Appends "/control" to the auth base URL.
		return authUrl + "/control";
	}


	public String getAuthTokenUrl() {

		ensureConfigJson();

		String authUrl = getAuthUrl();

		if (authUrl == null || authUrl.isBlank() == true) {

			authUrl = "https://localhost:17473";
		}

		// Appends "/token" to the auth base URL.
		return authUrl + "/token";
	}


	public void setAuth(String authUrl) {

		ensureConfigJson();

		configJson.setAuth(authUrl);
	}


	public BooleanProperty useLineStyleArrowsProperty() {

		return useLineStyleArrows;
	}


	public boolean useLineStyleArrows() {

		return useLineStyleArrows.get();
	}


	/**
	 * Updates the JSON and notifies listeners, but the file changes only on the next saveSettings.
	 */
	public void applyUseLineStyleArrows(boolean useLineStyleArrows) {

		ensureConfigJson();

		configJson.setUseLineStyleArrows(useLineStyleArrows);

		this.useLineStyleArrows.set(useLineStyleArrows);
	}


	public BooleanProperty followNavigationPathProperty() {

		return followNavigationPath;
	}


	public boolean followNavigationPath() {

		return followNavigationPath.get();
	}


	/**
	 * Same pattern as applyUseLineStyleArrows: JSON plus observable property, no file write.
	 */
	public void applyFollowNavigationPath(boolean followNavigationPath) {

		ensureConfigJson();

		configJson.setFollowNavigationPath(followNavigationPath);

		this.followNavigationPath.set(followNavigationPath);
	}


	private static boolean resolveFollowNavigationPath(ConfigJson configJson) {

		// A stored value wins even when false; only a missing value falls back to the legacy
		// Preferences key, which defaults to false.
		if (configJson.getFollowNavigationPath() != null) {

			return configJson.isFollowNavigationPathEnabled();
		}

		// Fall back to legacy Java Preferences when JSON has no followNavigationPath
		return Preferences.userNodeForPackage(UserPreferences.class)
				.getBoolean(LEGACY_FOLLOW_NAVIGATION_PATH_KEY, false);
	}


	/**
	 * Never returns null: an empty map stands for a missing database section or missing JDBC
	 * properties.
	 */
	public Map<String, String> getJdbcProperties() {

		ensureConfigJson();

		if (configJson.getConfigurationDB() == null) {

			return Collections.emptyMap();
		}

		Map<String, String> props = configJson.getConfigurationDB().getJdbcProperties();

		return props == null ? Collections.emptyMap() : props;
	}


	public String toCanonicalSettingsJson() throws DatasqillException {

		ensureConfigJson();

		// Syncing first includes unsaved Config edits, and it also changes the stored configJson.
		syncConfigJsonFromConfig();

		return ConfigJson.toCanonicalJson(configJson);
	}


	/**
	 * Builds the JSON from the given values in a separate snapshot. Additional properties and JDBC
	 * properties come from the current settings because there are no parameters for them. The
	 * stored configJson is only created if absent.
	 */
	public String toCanonicalSettingsJson(boolean useAuthServer, String authUrl, String dbUrl, String dbUsr, String dbPwd,
			String logPath, String logLevel, List<Property> logProperties, boolean useLineStyleArrows,
			boolean followNavigationPath) throws DatasqillException {

		ensureConfigJson();

		ConfigJson snapshot = new ConfigJson();

		snapshot.replaceAdditionalProperties(configJson.copyAdditionalProperties());

		snapshot.setUseAuthServer(useAuthServer);

		snapshot.setAuth(authUrl);

		ConfigJson.ConfigurationDB configurationDB = new ConfigJson.ConfigurationDB(dbUrl, dbUsr, dbPwd);

		// Keep the current JDBC properties in the snapshot.
		Map<String, String> liveJdbc = getJdbcProperties();

		if (liveJdbc.isEmpty() == false) {

			Map<String, Object> jdbcCopy = new LinkedHashMap<>();

			jdbcCopy.putAll(liveJdbc);

			configurationDB.setJdbcProperties(jdbcCopy);
		}

		snapshot.setConfigurationDB(configurationDB);

		// Copies the log property list so later changes to the caller's list do not affect the
		// snapshot.
		snapshot.setLogging(new ConfigJson.Logging(logPath, logLevel, logProperties == null ? new ArrayList<>() : new ArrayList<>(logProperties)));

		snapshot.setUseLineStyleArrows(useLineStyleArrows);
		snapshot.setFollowNavigationPath(followNavigationPath);

		return ConfigJson.toCanonicalJson(snapshot);
	}


	/**
	 * Apply the Java SSL trust store for Auth Server calls when the Auth Server is used.
	 * Loads optional {@code datasqill-auth.properties}; otherwise sets {@code javax.net.ssl.trustStore}
	 * to {@code datasqill.truststore} in the datasqill home directory.
	 */
	public void applyAuthSystemProperties() {

		// Nothing is changed when the auth server is not in use.
		if (useAuthServer() == false) {

			return;
		}

		applyAuthClientSslTrustStore();
	}


	/**
	 * Precedence: the auth properties file if present, then the truststore file, else only a
	 * warning. Errors are logged and not rethrown, so loadConfig still succeeds.
	 */
	private void applyAuthClientSslTrustStore() {

		Path authProps = ConfigJson.datasqillHomeDir().resolve(AUTH_PROPERTIES_FILE);

		Path trustStore = ConfigJson.datasqillHomeDir().resolve("datasqill.truststore");

		try {

			if (Files.isRegularFile(authProps)) {

				DatasqillProperties.loadDatasqillProperties(authProps.toAbsolutePath().toString());

				// After the properties file is loaded, any key store path and password system
				// properties are removed.
				System.clearProperty("javax.net.ssl.keyStore");

				System.clearProperty("javax.net.ssl.keyStorePassword");

				LOGGER.info("Loaded Auth client SSL settings from " + authProps);

			} else if (Files.isRegularFile(trustStore)) {

				System.setProperty("javax.net.ssl.trustStore", trustStore.toAbsolutePath().toString());

				System.setProperty("javax.net.ssl.trustStorePassword", "<truststore-password>");

				LOGGER.info("Auth SSL trustStore: " + trustStore);

			} else {

				LOGGER.warning("Auth trustStore missing at " + trustStore
						+ " — HTTPS to Auth Server will fail (PKIX). Place "
						+ "datasqill.truststore" + " (and optionally "
						+ AUTH_PROPERTIES_FILE + ") under " + ConfigJson.datasqillHomeDir() + ".");
			}

		} catch (Exception e) {

			LOGGER.log(java.util.logging.Level.WARNING, "Failed to apply Auth SSL trustStore from " + authProps, e);
		}
	}


	private void ensureConfigJson() {

		// Lets the setters and getters work before loadConfig by starting from default settings.
		if (configJson == null) {

			configJson = ConfigJson.defaults();
		}
	}


	public Config getConfig() {

		// Null until loadConfig or setConfig has run.
		return config;
	}


	public void setConfig(Config config) {

		// The replacement reaches the settings file only on the next saveSettings.
		this.config = config;
	}
}

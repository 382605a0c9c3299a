package de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.entity;

import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.crypto.AES;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

/**
 * The local settings file of the workbench (JSON).
 * <p>
 * Keys: {@code useAuthServer}, {@code auth}, {@code configurationDB} ({@code url}, {@code usr}, {@code pwd},
 * {@code jdbcProperties}), {@code logging} ({@code logPath}, {@code logLevel}, {@code logProperties}),
 * {@code useLineStyleArrows}, {@code followNavigationPath}; unknown keys are kept. The password is stored in
 * clear text; legacy and exported files hold it AES-encrypted.
 * </p>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
		isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
public class ConfigJson {

	private static final Logger LOGGER = Logger.getLogger(ConfigJson.class.getName());

	/** Name of the settings file (default, legacy and export). */
	public static final String SETTINGS_FILE_NAME = "datasqill-local-settings.json";
	public static final String DEFAULT_AUTH_URL = "https://localhost:17473";
	public static final String DEFAULT_DB_URL = "jdbc:h2:tcp:localhost:9092/datasqill;AUTOCOMMIT=false;SCHEMA=DATASQILL_REPOSITORY";
	public static final String DEFAULT_DB_USR = "datasqill_repository";
	public static final String DEFAULT_LOG_LEVEL = "SEVERE";

	private static final ObjectMapper MAPPER = JsonMapper.builder()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.INDENT_OUTPUT, true)
			.build();

	private static final ObjectMapper CANONICAL_MAPPER = JsonMapper.builder()
			.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true)
			.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true)
			.build();

	@JsonProperty("useAuthServer")
	private boolean useAuthServer;

	@JsonProperty("auth")
	private String auth;

	@JsonProperty("configurationDB")
	private ConfigurationDB configurationDB;

	@JsonProperty("logging")
	private Logging logging;

	@JsonProperty("useLineStyleArrows")
	private boolean useLineStyleArrows;

	@JsonProperty("followNavigationPath")
	private Boolean followNavigationPath;

	private Map<String, Object> additionalProperties = new LinkedHashMap<>();

	public ConfigJson() {
	}

	/**
	 * Settings with the given database and logging values (used for the export with encrypted password).
	 */
	public ConfigJson(String url, String usr, String encPwd, String logPath, String logLevel, List<Property> logProperties) {
		this.configurationDB = new ConfigurationDB(url, usr, encPwd);
		this.logging = new Logging(logPath, logLevel, logProperties);
	}

	// ===== files =====

	/**
	 * @return {@code $DATASQILL_HOME}, else {@code ${user.home}/.datasqill}
	 */
	public static Path datasqillHomeDir() {
		String home = System.getenv("DATASQILL_HOME");
		if (home != null && !home.isBlank()) {
			return Paths.get(home);
		}
		return Paths.get(System.getProperty("user.home"), ".datasqill");
	}

	/**
	 * @return the settings file in {@link #datasqillHomeDir()}
	 */
	public static Path defaultSettingsFile() {
		return datasqillHomeDir().resolve(SETTINGS_FILE_NAME);
	}

	/**
	 * @return settings file of former versions in the user's home directory
	 */
	public static Path legacyHomeSettingsFile() {
		return Paths.get(System.getProperty("user.home"), SETTINGS_FILE_NAME);
	}

	/**
	 * @return settings file of former versions in the working directory
	 */
	public static Path legacyAppDirSettingsFile() {
		return Paths.get(System.getProperty("user.dir"), SETTINGS_FILE_NAME);
	}

	/**
	 * @param path settings file
	 * @return the settings, null if the file does not exist
	 * @throws Exception if the file cannot be read or parsed
	 */
	public static ConfigJson loadIfExists(Path path) throws Exception {
		if (path == null || !Files.isRegularFile(path)) {
			return null;
		}
		return MAPPER.readValue(path.toFile(), ConfigJson.class);
	}

	/**
	 * Writes the settings; missing parent directories are created.
	 *
	 * @param path settings file
	 * @param configJson settings
	 * @throws Exception if the file cannot be written
	 */
	public static void save(Path path, ConfigJson configJson) throws Exception {
		Path parent = path.toAbsolutePath().getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
		MAPPER.writeValue(path.toFile(), configJson);
	}

	/**
	 * Reads a settings file of a former version (or an export), whose password is AES-encrypted.
	 *
	 * @param path settings file
	 * @param decrypt true to decrypt the password
	 * @return the settings with defaults for missing values
	 * @throws Exception if the file cannot be read or parsed
	 */
	public static ConfigJson fromLegacyEncryptedJson(Path path, boolean decrypt) throws Exception {
		ConfigJson configJson = MAPPER.readValue(path.toFile(), ConfigJson.class);
		ensureDefaults(configJson);
		String pwd = configJson.getConfigurationDB().getPwd();
		if (decrypt && pwd != null && !pwd.isEmpty()) {
			try {
				configJson.getConfigurationDB().setPwd(new AES().decrypt(pwd));
			} catch (DatasqillException | IllegalArgumentException e) {
				LOGGER.warning("Cannot decrypt the password of " + path + ", it is left empty: " + e.getMessage());
				configJson.getConfigurationDB().setPwd("");
			}
		}
		return configJson;
	}

	// ===== defaults =====

	/**
	 * @return settings with all default values
	 */
	public static ConfigJson defaults() {
		ConfigJson configJson = new ConfigJson();
		ensureDefaults(configJson);
		return configJson;
	}

	/**
	 * Fills missing sections and values with the defaults.
	 *
	 * @param configJson settings to complete
	 */
	public static void ensureDefaults(ConfigJson configJson) {
		if (configJson.auth == null || configJson.auth.isBlank()) {
			configJson.auth = DEFAULT_AUTH_URL;
		}
		if (configJson.configurationDB == null) {
			configJson.configurationDB = new ConfigurationDB();
		}
		ConfigurationDB db = configJson.configurationDB;
		if (db.url == null) {
			db.url = DEFAULT_DB_URL;
		}
		if (db.usr == null) {
			db.usr = DEFAULT_DB_USR;
		}
		if (db.pwd == null) {
			db.pwd = "";
		}
		if (configJson.logging == null) {
			configJson.logging = new Logging();
		}
		Logging logging = configJson.logging;
		if (logging.logPath == null) {
			logging.logPath = System.getProperty("user.home");
		}
		if (logging.logLevel == null) {
			logging.logLevel = DEFAULT_LOG_LEVEL;
		}
		if (logging.logProperties == null) {
			logging.logProperties = new ArrayList<>();
		}
	}

	/**
	 * @param configJson settings
	 * @return JSON with sorted keys (the same settings always give the same text)
	 * @throws DatasqillException if the settings cannot be serialised
	 */
	public static String toCanonicalJson(ConfigJson configJson) throws DatasqillException {
		try {
			return CANONICAL_MAPPER.writeValueAsString(configJson);
		} catch (JsonProcessingException e) {
			throw new DatasqillException(DatasqillErrorID.ERR_JSON_PROCESSING, "gui", "Serialize GUI settings",
					"ConfigJson.toCanonicalJson", e);
		}
	}

	// ===== values =====

	public boolean useAuthServer() {
		return useAuthServer;
	}

	public void setUseAuthServer(boolean useAuthServer) {
		this.useAuthServer = useAuthServer;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public ConfigurationDB getConfigurationDB() {
		return configurationDB;
	}

	public void setConfigurationDB(ConfigurationDB configurationDB) {
		this.configurationDB = configurationDB;
	}

	public Logging getLogging() {
		return logging;
	}

	public void setLogging(Logging logging) {
		this.logging = logging;
	}

	public boolean isUseLineStyleArrowsEnabled() {
		return useLineStyleArrows;
	}

	public void setUseLineStyleArrows(boolean useLineStyleArrows) {
		this.useLineStyleArrows = useLineStyleArrows;
	}

	/**
	 * @return the stored value, null if the file has none
	 */
	public Boolean getFollowNavigationPath() {
		return followNavigationPath;
	}

	public boolean isFollowNavigationPathEnabled() {
		return Boolean.TRUE.equals(followNavigationPath);
	}

	public void setFollowNavigationPath(boolean followNavigationPath) {
		this.followNavigationPath = followNavigationPath;
	}

	/**
	 * @return a copy of the unknown keys of the file
	 */
	public Map<String, Object> copyAdditionalProperties() {
		return new LinkedHashMap<>(additionalProperties);
	}

	/**
	 * @param properties unknown keys to keep (replacing the current ones)
	 */
	public void replaceAdditionalProperties(Map<String, Object> properties) {
		additionalProperties = properties == null ? new LinkedHashMap<>() : new LinkedHashMap<>(properties);
	}

	@JsonAnyGetter
	private Map<String, Object> getAdditionalProperties() {
		return additionalProperties;
	}

	@JsonAnySetter
	private void setAdditionalProperty(String key, Object value) {
		additionalProperties.put(key, value);
	}

	/**
	 * Connection to the configuration database.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
			isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
	public static class ConfigurationDB {

		private String url;
		private String usr;
		private String pwd;
		private Map<String, String> jdbcProperties;

		public ConfigurationDB() {
		}

		public ConfigurationDB(String url, String usr, String pwd) {
			this.url = url;
			this.usr = usr;
			this.pwd = pwd;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getUsr() {
			return usr;
		}

		public void setUsr(String usr) {
			this.usr = usr;
		}

		public String getPwd() {
			return pwd;
		}

		public void setPwd(String pwd) {
			this.pwd = pwd;
		}

		public Map<String, String> getJdbcProperties() {
			return jdbcProperties;
		}

		/**
		 * @param jdbcProperties JDBC properties; values are stored as text
		 */
		public void setJdbcProperties(Map<String, ?> jdbcProperties) {
			if (jdbcProperties == null) {
				this.jdbcProperties = null;
				return;
			}
			this.jdbcProperties = new LinkedHashMap<>();
			jdbcProperties.forEach((k, v) -> this.jdbcProperties.put(k, v == null ? null : String.valueOf(v)));
		}
	}

	/**
	 * Logging settings.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
			isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
	public static class Logging {

		private String logPath;
		private String logLevel;
		private List<Property> logProperties;

		public Logging() {
		}

		public Logging(String logPath, String logLevel, List<Property> props) {
			this.logPath = logPath;
			this.logLevel = logLevel;
			this.logProperties = props;
		}

		public String getLogPath() {
			return logPath;
		}

		public void setLogPath(String logPath) {
			this.logPath = logPath;
		}

		public String getLogLevel() {
			return logLevel;
		}

		public void setLogLevel(String logLevel) {
			this.logLevel = logLevel;
		}

		public List<Property> getLogProperties() {
			return logProperties;
		}

		public void setLogProperties(List<Property> logProperties) {
			this.logProperties = logProperties;
		}
	}
}

/*
 * Holds the local connection settings (URL, user and password, passed to DbConnection) together
 * with a logging path, a logging level and extra logging properties, and converts them to and from
 * JSON through ConfigJson. Serialization encrypts the password with the given AES instance, while
 * parsing takes the password exactly as it is stored in the JSON.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.entity;

import de.galvevel.datasqill.json.JsonMapper;
import de.galvevel.workbench.crypto.AES;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This entity represents datasqill local settings
 */
public class Config extends DbConnection {

	/**
	 * Both logging values are wrapped in mapped properties keyed "LoggingPath" and "LoggingLevel",
	 * and the getters and setters below read and write through them.
	 */
	private final MappedStringProperty logPath;
	private final MappedStringProperty logLevel;
	private List<Property> logProperties;

	public Config(final String url, final String usr, final String pwd, final String logPath, final String logLevel, final List<Property> logProperties) {
		super(null, url, usr, pwd);
		this.logPath = new MappedStringProperty("LoggingPath", logPath);
		this.logLevel = new MappedStringProperty("LoggingLevel", logLevel);
		this.logProperties = logProperties;
	}

	public String toJsonWithEncryptedPassword(final AES aes) throws Exception {
		return JsonMapper.toPrettyJson(new ConfigJson(getUrl(), getUsr(), aes.encrypt(getPwd()), getLoggingPath(), getLogLevel(), getLogProperties()));
	}

	/**
	 * Expects both the ConfigurationDB and the Logging sections in the JSON, since their getters
	 * are called without null checks; the password is not decrypted here.
	 */
	public static Config fromJson(final String json) throws IOException {
		
		final ConfigJson configJson = JsonMapper.fromJson(json, ConfigJson.class);
		final ConfigJson.ConfigurationDB configDB = configJson.getConfigurationDB();
		final ConfigJson.Logging logging = configJson.getLogging();
		
		final String url = configDB.getUrl();
		final String usr = configDB.getUsr();
		final String pwd = configDB.getPwd();
		final String path = logging.getLogPath();
		final String level = logging.getLogLevel();
		List<Property> properties = logging.getLogProperties();
		
		// A missing logProperties entry becomes an empty, mutable list, so callers of
		// getLogProperties can iterate over it and add to it without null checks.
		if (properties == null) {
			properties = new ArrayList<>();
		}
		
		return new Config(url, usr, pwd, path, level, properties);
	}

	public String getLoggingPath() {
		return logPath.getValue();
	}

	public void setLoggingPath(final String logPath) {
		this.logPath.setValue(logPath);
	}

	public String getLogLevel() {
		return logLevel.getValue();
	}

	public void setLogLevel(final String logLevel) {
		this.logLevel.setValue(logLevel);
	}

	public List<Property> getLogProperties() {
		return logProperties;
	}

	public void setLogProperties(final List<Property> logProperties) {
		this.logProperties = logProperties;
	}

}

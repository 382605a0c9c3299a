package de.galvevel.workbench.db.jdbc.entity;

import de.datasqill.dsproxy.DsProxyConnection;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.datasqill.serverinterface.ServiceClient;
import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.jdbc.Connections;
import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.controls.ColorRGBStringConverter;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

/**
 * Database connection metadata and live resources.
 */
public class DbConnection extends TreeElementEntity {
	private static final Logger LOGGER = Logger.getLogger(DbConnection.class.getName());
	
	/**
	 * Map table - override to change table name
	 * 
	 * @return mapped entity
	 */
	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable() {
		// Runs from a superclass constructor, before the body of this class's constructor. That is
		// why the column fields are assigned here and declared without initializers: an
		// initializer such as "= null" would run afterwards and wipe them. The mapColumn order is
		// the column order in the generated column lists.
		final MappedEntity<MappedPrimaryKey> mappedEntity = MappedEntity.mapTable("vv_sqts_trans_database", new MappedLongPrimaryKey("trans_database_id"))
				.mapColumn(name = new MappedStringProperty("trans_database_name"))
				.mapColumn(url = new MappedStringProperty("connection_url"))
				.mapColumn(usr = new MappedStringProperty("connection_user"))
				.mapColumn(pwd = new MappedStringProperty("connection_password"))
				.mapColumn(color = new MappedStringProperty("color", DEFAULT_COLOR))
				.mapColumn(restBaseUri = new MappedStringProperty("rest_uri"))
				.mapColumn(altRestBaseUri = new MappedStringProperty("alt_rest_uri"))
				.mapColumn(databaseParentId = new MappedLongProperty("trans_database_parent_id"))
				.mapColumn(domainId = new MappedLongProperty("business_area_id"));
		return mappedEntity;
	}

	/**
	 * Constructor
	 * 
	 * @param name The name of the database this connection is pointing to
	 * @param url The connection-URL
	 * @param usr The user used for authentication
	 * @param pwd The password used for authentication
	 */
	public DbConnection(final String name, final String url, final String usr, final String pwd) {
		// Each setter writes into a property created by mapTable, so the fields are already set
		// when the constructor body starts.
		setName(name);
		setUrl(url);
		setUsr(usr);
		setPwd(pwd);
		this.connectionsEditInfo = new EditInfo();
	}

	private MappedStringProperty name;

	@Override
	public String getName() {
		return name.getValue();
	}

	@Override
	public void setName(final String name) {
		this.name.setValue(name);
	}

	@Override
	public StringProperty nameProperty() {
		return name.valueProperty();
	}

	public String getNameColumnName() {
		return name.getColumnName();
	}

	private MappedStringProperty url;

	public String getUrl() {
		return url.getValue();
	}

	public void setUrl(final String url) {
		this.url.setValue(url);
	}

	public StringProperty urlProperty() {
		return url.valueProperty();
	}

	public String getUrlColumnName() {
		return url.getColumnName();
	}

	private MappedStringProperty usr;

	public String getUsr() {
		return usr.getValue();
	}

	public void setUsr(final String usr) {
		this.usr.setValue(usr);
	}

	public StringProperty usrProperty() {
		return usr.valueProperty();
	}

	public String getUsrColumnName() {
		return usr.getColumnName();
	}

	private MappedStringProperty pwd;

	public String getPwd() {
		return pwd.getValue();
	}

	public void setPwd(final String pwd) {
		this.pwd.setValue(pwd);
	}

	public StringProperty pwdProperty() {
		return pwd.valueProperty();
	}

	public String getPwdColumnName() {
		return pwd.getColumnName();
	}
	
	private MappedStringProperty color;
	
	/**
	 * Also used as the column default for the color mapping in mapTable.
	 */
	private static final String DEFAULT_COLOR = "808080";
	
	/**
	 * @return the color - WORKAROND: Set it to default if no valid RGB
	 */
	public String getColor() {
		final String c = color.getValue();
		// A read can write. A null or invalid stored value is replaced with DEFAULT_COLOR, which
		// changes the column value and fires listeners on colorProperty.
		if (!ColorRGBStringConverter.isValidRgb(c)) {
			setColor(DEFAULT_COLOR);
			return DEFAULT_COLOR;
		}
		return c;
	}
	
	/**
	 * @return Color
	 */
	public Color getColorFx() {
		final String colorInRGB = getColor();
		return ColorRGBStringConverter.toColor(colorInRGB);
	}
	
	/**
	 * Converts the fx-color to a string representation before setting it
	 *  
	 * @param color the color to set
	 */
	public void setColor(final Color color) {
		setColor(ColorRGBStringConverter.toRgbString(color));
	}
	
	/**
	 * @param color the color to set
	 */
	public void setColor(final String color) {
		this.color.setValue(color);
	}
	
	public StringProperty colorProperty() {
		return color.valueProperty();
	}
	
	public String getColorColumnName() {
		return color.getColumnName();
	}
	
	/**
	 * REST endpoint stored in DB.
	 */
	private MappedStringProperty restBaseUri;

	/** @return {@link MappedStringProperty#getValue()} */
	public String getRestBaseUri() {
		return restBaseUri.getValue();
	}

	/** @param restBaseUri {@link MappedStringProperty#setValue(String)} */
	public void setRestBaseUri(final String restBaseUri) {
		this.restBaseUri.setValue(restBaseUri);
	}

	/** @return rest base URI observable value property */
	public StringProperty restBaseUriProperty() {
		return restBaseUri.valueProperty();
	}
	
	/** @return database column name for optional REST/service base URI */
	public String getRestBaseUriColumnName() {
		return restBaseUri.getColumnName();
	}
	
	/**
	 * Alternate REST endpoint stored in DB.
	 * When empty, only {@link #getRestBaseUri()} is used.
	 */
	private MappedStringProperty altRestBaseUri;

	/** @return the alternative REST base URI value (empty if unset) */
	public String getAltRestBaseUri() {
		// Never returns null: an unset alternate URI reads as "".
		return altRestBaseUri.getValue() != null ? altRestBaseUri.getValue() : "";
	}

	/** @param altRestBaseUri {@link MappedStringProperty#setValue(String)} */
	public void setAltRestBaseUri(final String altRestBaseUri) {
		this.altRestBaseUri.setValue(altRestBaseUri);
	}

	/** @return observable property for DB-managed bindings */
	public StringProperty altRestBaseUriProperty() {
		return altRestBaseUri.valueProperty();
	}

	/** @return database column name for optional alternate REST URI */
	public String getAltRestBaseUriColumnName() {
		return altRestBaseUri.getColumnName();
	}
	
	/**
	 * @return configured REST base URLs in preference order (primary REST URL first). Empty when none configured.
	 */
	public List<String> getRestUrls() {
		// Blank entries are skipped and the rest are trimmed, so the list holds zero to two
		// entries. For example, " a " and "" give ["a"]. The returned list is unmodifiable.
		final ArrayList<String> urls = new ArrayList<>(2);
		// always use restBaseUri first
		
		final String primary = getRestBaseUri();
		if (primary != null && !primary.isBlank()) {
			urls.add(primary.trim());
		}
		// only when not blank, use as secondary
		final String alternate = getAltRestBaseUri();
		if (alternate != null && !alternate.isBlank()) {
			urls.add(alternate.trim());
		}
		return List.copyOf(urls);
	}
	
	/**
	 * The database connection
	 */
	private DsProxyConnection connection;
	
	/**
	 * @return the database connection
	 */
	public DsProxyConnection getConnection() {
		return connection;
	}
	
	/**
	 * Returns whether the connection is marked as open.
	 * 
	 * @return is open
	 */
	public boolean isOpen() {
		return open;
	}
	
	/**
	 * Sets the open state
	 * 
	 * @param open
	 */
	public void setOpen(final boolean open) {
		this.open = open;
	}
	
	/**
	 * Returns if the connection is open, or not.
	 * For a null connection, it returns also true.
	 * 
	 * @param dbConnection
	 * @return is open
	 */
	public static boolean isOpen(final DbConnection dbConnection) {
		// A null argument never reports closed.
		return dbConnection == null || dbConnection.isOpen();
	}
	
	/**
	 * Reopens the connection if it is missing or closed, and returns it.
	 * @return the connection
	 * 
	 * @throws SQLException
	 * @throws DatasqillException
	 */
	public DsProxyConnection getConnectionForceOpen() throws SQLException, DatasqillException {
		// The field is read again after createConnection(this), so the result is whatever
		// connection that call left on this object.
		if (this.connection == null || this.connection.isClosed()) {
			LOGGER.warning("Connection was closed, reconnecting...");
			final Connections connections = BeanProvider.getBean(Connections.class);
			connections.createConnection(this);
		}
		return this.connection; 
	}
	
	/**
	 * Reconnect (close first and create)
	 */
	public void reConnect() throws DatasqillException {
		try {
			// A failed close is only logged, so a new connection is still created.
			if (this.connection != null && !this.connection.isClosed()) {
				this.connection.close();
			}
		} catch (final SQLException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		final Connections connections = BeanProvider.getBean(Connections.class);
		connections.createConnection(this);		
	}
	
	/**
	 * Sets the database connection
	 * 
	 * @param connection the connection to set
	 */
	public void setConnection(final DsProxyConnection connection) {
		this.connection = connection;
	}
	
	/**
	 * Volatile, so a write on one thread is seen by the next read on any other thread.
	 */
	private volatile boolean open;
	
	/**
	 * Edit information of the connection.
	 */
	private EditInfo connectionsEditInfo;

	/**
	 * @return the connectionsEditInfo
	 */
	public EditInfo getConnectionsEditInfo() {
		return connectionsEditInfo;
	}

	/**
	 * @param connectionsEditInfo the connectionsEditInfo to set
	 */
	public void setConnectionsEditInfo(final EditInfo connectionsEditInfo) {
		this.connectionsEditInfo = connectionsEditInfo;
	}
	
	/**
	 * parent Database ID from VV_ sqTS_trans_database
	 */
	private MappedLongProperty databaseParentId;
	
	/**
	 * @return the databaseParentId
	 */
	public Long getDatabaseParentId() {
		return this.databaseParentId == null 
				? null 
				: this.databaseParentId.getValue();		
	}

	/**
	 * @param databaseParentId the databaseParentId to set
	 */
	public void setDatabaseParentId(final Long databaseParentId) {
		// the property may not have been created yet
		if (this.databaseParentId == null) {
			// Uses the same column name as the mapping in mapTable. The guard only matters if that
			// mapping has not run.
			this.databaseParentId = new MappedLongProperty("trans_database_parent_id");
		}
		// A null id is written through setValueNull rather than setValue.
		if (databaseParentId == null) {
			this.databaseParentId.setValueNull();
		} else {
			this.databaseParentId.setValue(databaseParentId);
		}
	}
	
	/**
	 * business_area ID from VV_ sqTS_trans_database
	 */
	private MappedLongProperty domainId;
	
	/**
	 * @return domain ID, or NULL
	 */
	public Long getDomainId() {
		return this.domainId == null
				? null
				: this.domainId.getValue();
	}
	
	/**
	 * @param domainId
	 */
	public void setDomainId(final Long domainId) {
		if (this.domainId == null) {
			this.domainId = new MappedLongProperty("business_area_id");
		}
		this.domainId.setValue(domainId);
	}	
	
	/**
	 * Domain cache as instance; currently always null.
	 */
	public DomainInstance getDomainInstance() {
		// Because this returns null, getToken returns null. callServer and supportsService then
		// send a null token unless a subclass overrides this method.
		return null;
	}
	
	//
	// REST service client
	//
	
	/**
	 * @return token of the bound domain instance, if any
	 * @throws DatasqillException
	 */
	public String getToken() throws DatasqillException {
		DomainInstance di = getDomainInstance();
		if (di == null) {
			return null;
		}
		return di.getToken();
	}
	
	private ServiceClient serviceClient;
	
	/** REST client for this connection (set by {@link #attachServiceClient()} or manually). */
	public ServiceClient getServiceClient() {
		return serviceClient;
	}

	/**
	 * @return the bound client
	 * @throws DatasqillException when no client is bound
	 */
	public ServiceClient requireServiceClient() throws DatasqillException {
		final ServiceClient client = getServiceClient();
		if (client != null) {
			return client;
		}
		// The error names the connection, or the class when the name is null.
		throw new DatasqillException(DatasqillErrorID.ERR_REST_CONNECTION_ERROR, "gui",
				"No ServiceClient for connection",
				getName() != null ? getName() : getClass().getSimpleName());
	}

	/**
	 * Sends a REST call through {@link ServiceClient} using the token bound to this connection.
	 *
	 * @param request command and optional parameters
	 * @return parsed REST response
	 * @throws DatasqillException when no client is bound or the call fails
	 */
	public ServerResponse callServer(final ServerRequest request) throws DatasqillException {
		Objects.requireNonNull(request, "request");
		final ServiceClient client = requireServiceClient();
		return client.execute(request, getToken());
	}

	/** Replaces the internal client. */
	public void setServiceClient(final ServiceClient serviceClient) {
		this.serviceClient = serviceClient;
	}
	
	/** Attaches a {@link ServiceClient} when REST URIs are configured; otherwise clears the client. */
	public void attachServiceClient() {
		// don't recreate the service client if it is present
		if (serviceClient != null) {
			return;
		}
		final List<String> restUrls = getRestUrls();
		// With no URIs, clearServiceClient also resets the availability flag to false.
		if (restUrls == null || restUrls.isEmpty()) {
			clearServiceClient();
			return;
		}
		this.serviceClient = createServiceClient(restUrls);
	}

	/** Creates the REST client. */
	protected ServiceClient createServiceClient(final List<String> restUrls) {
		return new ServiceClient(restUrls, "gui");
	}

	/** Clears the REST client for this connection. */
	public void clearServiceClient() {
		this.serviceClient = null;
		this.restAvailable = false;
	}
	
	//
	// CAPABILITY PROBING
	//
	
	private volatile boolean restAvailable;
	
	/** @return last successful REST probe result */
	public boolean isRestAvailable() {
		return restAvailable;
	}
	
	/**
	 * Probes REST availability using the bound {@link ServiceClient}.
	 *
	 * @return {@code true} when the version request succeeded, {@code false} when no REST URI is configured
	 * @throws DatasqillException when the client is missing or the version request fails
	 */
	public boolean checkRestAvailable() throws DatasqillException {
		// Without URIs this returns false and needs no client. With URIs, a missing client makes
		// requireServiceClient throw before the flag changes. A failed version request clears the
		// flag before the exception is passed on.
		if (getRestUrls().isEmpty()) {
			restAvailable = false;
			return false;
		}
		try {
			requireServiceClient().getServerVersion(null);		
			restAvailable = true;
			return true;
		} catch (DatasqillException e) {
			restAvailable = false;
			throw e;
		}
	}
	
	/**
	 * Probe whether the server supports {@code command}.
	 *
	 * @param command target command
	 * @return {@code true} when {@code serviceIsActual} reports the service as supported
	 * @throws DatasqillException REST unreachable or capability request failed
	 */
	public boolean supportsService(final ServerCommand command) throws DatasqillException {
		if (command == null) {
			return false;
		}
		// Unlike checkRestAvailable, this probe never updates restAvailable.
		if (getRestUrls() == null || getRestUrls().isEmpty()) {
			return false;
		}
		final ServiceClient client = requireServiceClient();
		try {
			final String token = getToken();
			final boolean supported = client.serviceIsActual(command.getCommand(), token);
			LOGGER.info(command.getCommand() + " " + (supported ? "supported" : "not supported") 
					+ " for " + String.join("|", getRestUrls()));
			return supported;
		} catch (DatasqillException e) {
			throw e;
		} catch (Exception e) {
			throw new DatasqillException(DatasqillErrorID.ERR_REST_UNKNOWN_ERROR, "gui",
					command.getCommand() + " capability probe",
					DbConnection.class.getSimpleName() + ".supportsService", e);
		}
	}
	
	@Override
	public String toString() {
		return getName() + " [" + getId() + "]";
	}
	
}

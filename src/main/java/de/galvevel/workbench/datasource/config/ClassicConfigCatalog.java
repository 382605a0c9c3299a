/*
 * Serves the config catalog by running SQL straight against the config database over one
 * connection with autocommit off. Reads go through executeQuery, which retries once on a fresh
 * connection unless pendingWork is set. Writes go through executeWrite or their own prepared
 * statements, which set pendingWork; they stay uncommitted until commitConfig or rollbackConfig
 * clears it. An edit is meant to run in this order: lock a resource row with SELECT ... FOR UPDATE
 * NOWAIT (lockEnvironments, beginPermissionsEdit), issue the writes, then commit or roll back,
 * which also ends the row lock. Schema differences are probed once through JDBC metadata and
 * cached in two volatile flags, and every SQLException is wrapped into a DatasqillException that
 * carries the failing statement where one is known.
 */
package de.galvevel.workbench.datasource.config;

import de.datasqill.dsproxy.DsProxyConnection;
import de.datasqill.dsproxy.DsProxyDatabaseMetaData;
import de.datasqill.dsproxy.DsProxyPreparedStatement;
import de.datasqill.dsproxy.DsProxyResultSet;
import de.datasqill.entity.domain.Domain;
import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.db.orm.MappedEntityUtil;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.resourcelock.configdb.ConfigDbResource;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.RightDb;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.RightFromUserLoginJoin;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Role;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.User;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.UserLogin;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.entity.Config;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.h2.jdbc.JdbcSQLTimeoutException;

/**
 * ConfigCatalog for setups without an authentication server: reads and writes
 * the tables and views of the config database directly through a DS-Proxy
 * connection opened from the local application settings.
 */
public final class ClassicConfigCatalog implements ConfigCatalog {

	/** Table/view types probed by the domain-table metadata check. */
	private static final String[] DB_TABLE_AND_VIEW_TYPE_ARRAY = { "TABLE", "VIEW" };

	/**
	 * Name of the environment view passed to the metadata column probe; it goes through
	 * escapeUnderline before reaching getColumns, whose name arguments are JDBC search patterns.
	 */
	private static final String TABLE_TRANS_DATABASE = "VV_SQTS_TRANS_DATABASE";
	private static final String COL_BUSINESS_AREA_ID = "BUSINESS_AREA_ID";
	private static final String COL_ALT_REST_URI = "ALT_REST_URI";
	private static final String COL_PARENT_ID = "TRANS_DATABASE_PARENT_ID";
	/**
	 * These columns exist only in some schemas. They are appended after ENV_BASE_COLUMNS in
	 * exactly this order, so saveEnvironments binds them as parameters 8 (domain), 9 (parent) and
	 * 10 (alternate REST URI). Reordering this list would shift those bindings.
	 */
	private static final List<String> COL_NEW = List.of(COL_BUSINESS_AREA_ID, COL_PARENT_ID, COL_ALT_REST_URI);

	/**
	 * Default domain id assigned to environments if none is defined.
	 */
	private static final long DEFAULT_DOMAIN_ID = 1L;

	/**
	 * Base environment columns (without COL_NEW).
	 */
	private static final List<String> ENV_BASE_COLUMNS = List.of("trans_database_id", "trans_database_name",
			"connection_url", "connection_user", "connection_password", "color", "rest_uri");

	/**
	 * Connection to the config database. Non-final: executeQuery() re-opens it once
	 * after a SQLException (auto-reconnect) while no writes or locks are pending.
	 */
	private DsProxyConnection configDb;

	/** True while writes or resource locks on configDb are not yet committed or rolled back. */
	private boolean pendingWork;

	// Metadata flags, resolved once
	private volatile Boolean hasDomainTable;
	/**
	 * Like hasDomainTable, this is null until the first probe and then fixed for the life of the
	 * instance. It is true only if the environment view has a BUSINESS_AREA_ID column, and that
	 * one answer decides whether all three COL_NEW columns are read and written.
	 */
	private volatile Boolean hasNewDomainColumns;

	/**
	 * Opens the config database connection from the application settings, with
	 * autocommit switched off.
	 *
	 * @throws DatasqillException
	 *             if the config database cannot be opened
	 */
	public ClassicConfigCatalog() throws DatasqillException {
		// configDb is set here and replaced only by the reconnect inside executeQuery, so every
		// method can assume it is non-null.
		this.configDb = openConfigConnection();
	}

	// ==================================================================
	// Domains
	// ==================================================================

	@Override
	public List<Domain> listDomains() throws Exception {
		// Sorting by business_area_sorting decides which domain comes first, and
		// firstDomainIdOrDefault uses that first entry as the fallback domain for environments.
		final String SQL = """
				SELECT business_area_id, business_area_name, business_area_description, business_area_sorting
				  FROM vv_datasqill_business_area
				 ORDER BY business_area_sorting
				""";

		List<Domain> domains = new ArrayList<>();
		// The metadata probe runs on the first call only. If the schema has no domain table or
		// view, the method returns an empty list instead of running a query that would fail.
		checkDomainTable(configDb);
		// Unboxing is possible here because checkDomainTable either assigns the flag or throws.
		if (!hasDomainTable) {
			return domains;
		}
		try (DsProxyResultSet rs = executeQuery(SQL)) {
			while (rs.next()) {
				Domain domain = new Domain();
				domain.setDomainId(rs.getLong(COL_BUSINESS_AREA_ID));
				domain.setDomainName(rs.getString("BUSINESS_AREA_NAME"));
				domain.setDomainDescription(rs.getString("BUSINESS_AREA_DESCRIPTION"));
				domain.setDomainSorting(rs.getString("BUSINESS_AREA_SORTING"));
				domains.add(domain);
			}
		} catch (SQLException ex) {
			// The message names this method and attaches the query text, so the failing statement
			// shows up in the error report.
			throw readConfigFailed("ClassicConfigCatalog.listDomains", SQL, ex);
		}
		return domains;
	}

	/**
	 * This catalog never edits domains: begin, save and delete throw
	 * UnsupportedOperationException, and rollback has nothing to undo.
	 */
	@Override
	public void beginDomainsEdit() throws Exception {
		throw new UnsupportedOperationException("Creating or editing domains is only supported in Auth Server mode");
	}

	@Override
	public void rollbackDomainsEdit() {
	}

	@Override
	public void saveDomain(Domain domain) throws Exception {
		throw new UnsupportedOperationException("Creating or editing domains is only supported in Auth Server mode");
	}

	@Override
	public void deleteDomain(Domain domain) throws Exception {
		throw new UnsupportedOperationException("Deleting domains is only supported in Auth Server mode");
	}

	// ==================================================================
	// Environments
	// ==================================================================

	@Override
	public List<TransDbConnection> listEnvironments() throws Exception {
		// The fallback is resolved before the environment query runs. Example: domains sorted with
		// ids 3 then 5 give 3; no domains, or no domain table, give DEFAULT_DOMAIN_ID 1.
		final long fallbackDomainId = firstDomainIdOrDefault();
		// Holds the statement built below so the catch can report it; metadata probe failures
		// arrive as DatasqillException and bypass this catch.
		String sql = "";
		try {
			loadNewDomainColumns(configDb);

			// The column list is built on each call: 7 base columns, or 10 when the newer columns
			// exist.
			List<String> cols = new ArrayList<>(ENV_BASE_COLUMNS);
			if (hasNewDomainColumns) {
				cols.addAll(COL_NEW);
			}

			final String SQL = "SELECT %s FROM vv_sqts_trans_database ORDER BY trans_database_id"
					.formatted(String.join(", ", cols));
			sql = SQL;

			try (DsProxyResultSet rs = executeQuery(SQL)) {
				List<TransDbConnection> list = new ArrayList<>();
				// Id of the previous row; used only when no parent column exists, to chain
				// environments in id order.
				Long lastParentId = null;

				while (rs.next()) {
					TransDbConnection db = new TransDbConnection(rs.getString("TRANS_DATABASE_NAME"),
							rs.getString("CONNECTION_URL"), rs.getString("CONNECTION_USER"),
							rs.getString("CONNECTION_PASSWORD"));

					long id = rs.getLong("TRANS_DATABASE_ID");
					db.getMappedPK().setId(id);
					String color = rs.getString("COLOR");
					if (color != null) {
						db.setColor(color);
					}
					db.setRestBaseUri(rs.getString("REST_URI"));
					if (hasNewDomainColumns) {
						db.setAltRestBaseUri(rs.getString(COL_ALT_REST_URI));

						// getLong returns 0 for SQL NULL, so wasNull is what separates "no parent"
						// from a parent with id 0. Long.MIN_VALUE is the no-parent marker, and
						// saveEnvironments turns it back into NULL.
						long parentId = rs.getLong(COL_PARENT_ID);
						if (rs.wasNull()) {
							db.setDatabaseParentId(Long.MIN_VALUE);
						} else {
							db.setDatabaseParentId(parentId);
						}

						// A NULL domain column falls back to the first domain, so every
						// environment ends up with some domain id.
						long domainId = rs.getLong(COL_BUSINESS_AREA_ID);
						if (rs.wasNull()) {
							db.setDomainId(fallbackDomainId);
						} else {
							db.setDomainId(domainId);
						}
					} else {
						// without a parent column, each environment is chained to the previous one
						db.setDomainId(fallbackDomainId);
						// Example: rows with ids 1, 2 and 5 get parents MIN_VALUE, 1 and 2,
						// forming a single chain.
						db.setDatabaseParentId(lastParentId == null ? Long.MIN_VALUE : lastParentId.longValue());
						lastParentId = id;
					}
					list.add(db);
				}

				// The result is returned in ascending primary-key order as a new list.
				return list.stream().sorted(Comparator.comparingLong(d -> d.getMappedPK().getId())).collect(Collectors.toList());
			}
		} catch (SQLException ex) {
			throw readConfigFailed("ClassicConfigCatalog.listEnvironments", sql, ex);
		}
	}

	@Override
	public void lockEnvironments() throws Exception {
		// The row lock is held until commitEnvironments or rollbackEnvironments ends the
		// transaction; while it is held, pendingWork blocks any reconnect.
		lockConfigResource(ConfigDbResource.SETTINGS_TRANSDBS);
	}

	/**
	 * Only INSERTs. A row whose id already exists is not updated here, and the row stays
	 * uncommitted until commitEnvironments.
	 */
	@Override
	public void saveEnvironments(TransDbConnection te) throws Exception {
		String sql = "";
		try {
			loadNewDomainColumns(configDb);

			List<String> cols = new ArrayList<>(ENV_BASE_COLUMNS);
			if (hasNewDomainColumns) {
				cols.addAll(COL_NEW);
			}
			// One "?" per selected column, so the count always matches the bindings below: 7 or
			// 10.
			String placeholders = cols.stream().map(c -> "?").collect(Collectors.joining(", "));

			final String SQL = "INSERT INTO vv_sqts_trans_database (%s)\nVALUES (%s)\n".formatted(
					String.join(", ", cols), placeholders);
			sql = SQL;

			// This is set before executing, so even a failed insert stops executeQuery from
			// reconnecting and dropping the connection that carries the uncommitted work.
			pendingWork = true;
			try (DsProxyPreparedStatement ps = configDb.prepareStatement(SQL)) {
				int i = 1;
				ps.setLong(i++, MappedEntityUtil.getIdOrValueOfNotGeneratedMappedPkProperty(te));
				ps.setString(i++, te.getName());
				ps.setString(i++, te.getUrl());
				ps.setString(i++, te.getUsr());
				ps.setString(i++, te.getPwd());
				ps.setString(i++, te.getColor());
				ps.setString(i++, te.getRestBaseUri());

				if (hasNewDomainColumns) {
					// A missing domain is stored as DEFAULT_DOMAIN_ID (1), not as NULL.
					Long domainId = te.getDomainId();
					if (domainId == null) {
						ps.setLong(i++, DEFAULT_DOMAIN_ID);
					} else {
						ps.setLong(i++, domainId);
					}

					Long parentId = te.getDatabaseParentId();
					// Both null and the Long.MIN_VALUE marker from listEnvironments are written as
					// SQL NULL, so a round trip keeps "no parent".
					if (parentId == null || parentId.longValue() == Long.MIN_VALUE) {
						ps.setNull(i++, Types.BIGINT);
					} else {
						ps.setLong(i++, parentId);
					}

					String alt = te.getAltRestBaseUri();
					// An empty alternate URI is stored as NULL, so reading it back yields null,
					// not "".
					if (alt == null || alt.isEmpty()) {
						ps.setNull(i++, Types.VARCHAR);
					} else {
						ps.setString(i++, alt);
					}
				}

				ps.executeUpdate();
			}
		} catch (SQLException ex) {
			throw writeConfigFailed("ClassicConfigCatalog.saveEnvironments", sql, ex);
		}
	}

	@Override
	public void deleteEnvironments(TransDbConnection te) throws Exception {
		final String SQL = "DELETE FROM vv_sqts_trans_database WHERE trans_database_id = ?";
		// Marked before the statement runs, so a failed delete still blocks the reconnect until
		// commit or rollback.
		pendingWork = true;
		try (DsProxyPreparedStatement ps = configDb.prepareStatement(SQL)) {
			ps.setLong(1, te.getMappedPK().getId());
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw writeConfigFailed("ClassicConfigCatalog.deleteEnvironments", SQL, ex);
		}
	}

	@Override
	public boolean commitEnvironments() throws Exception {
		commitConfig("ClassicConfigCatalog.commitEnvironments");
		// After a successful commit this always returns false; a failed commit throws instead.
		return false;
	}

	@Override
	public void rollbackEnvironments() throws Exception {
		rollbackConfig("ClassicConfigCatalog.rollbackEnvironments");
	}

	@Override
	public long nextEnvironmentId() throws Exception {
		final String SQL = "SELECT MAX(trans_database_id) FROM tv_sqts_trans_database";
		// The result is MAX + 1, computed by nextIdFromMax; an empty table gives 1.
		return nextIdFromMax(SQL, "ClassicConfigCatalog.nextEnvironmentId");
	}

	@Override
	public void beginPermissionsEdit() throws Exception {
		// Same locking scheme as lockEnvironments, on the authorization resource row; the lock
		// ends with commitPermissionsEdit or rollbackPermissionsEdit.
		lockConfigResource(ConfigDbResource.SETTINGS_AUTHORIZATION);
	}

	@Override
	public void commitPermissionsEdit() throws Exception {
		commitConfig("ClassicConfigCatalog.commitPermissionsEdit");
	}

	@Override
	public void rollbackPermissionsEdit() throws Exception {
		rollbackConfig("ClassicConfigCatalog.rollbackPermissionsEdit");
	}

	@Override
	public long nextUserId() throws Exception {
		// Example: a highest user_id of 41 gives 42. The id is only read here, so two sessions can
		// compute the same value.
		return nextIdFromMax("SELECT MAX(user_id) FROM tv_sqts_user", "ClassicConfigCatalog.nextUserId");
	}

	@Override
	public long nextRoleId() throws Exception {
		return nextIdFromMax("SELECT MAX(role_id) FROM tv_sqts_role", "ClassicConfigCatalog.nextRoleId");
	}

	// ==================================================================

	/**
	 * Prepares and runs the query, re-opening the connection once on SQLException
	 * (auto-reconnect) if no writes or locks are pending. The returned result set
	 * closes its statement on close.
	 */
	private DsProxyResultSet executeQuery(final String TRANS_DB_STATEMENT) throws SQLException, DatasqillException {
		DsProxyResultSet rs = null;
		int loop = 0;

		// At most two attempts. The first SQLException triggers a reconnect (if allowed), and a
		// second one is rethrown because loop is then 1.
		while (rs == null) {
			try {
				// The statement is not closed here; setCloseStatementOnClose ties it to the result
				// set, so callers close both with try-with-resources.
				rs = configDb.prepareStatement(TRANS_DB_STATEMENT).executeQuery();
				rs.setCloseStatementOnClose();
			} catch (SQLException e) {
				// Reconnecting while writes or locks are pending would abandon them with the old
				// connection, so the error is rethrown instead.
				if (loop != 0 || pendingWork) {
					throw e;
				}
				// Close errors are ignored because the connection is about to be replaced.
				try {
					configDb.close();
				} catch (SQLException e1) {
				}
				// If reopening fails, a DatasqillException propagates instead of the original
				// SQLException.
				configDb = openConfigConnection();
			}
			loop++;
		}
		return rs;
	}

	// ==================================================================
	// Authorization loads
	// ==================================================================

	@Override
	public int countUserLogins() throws Exception {
		final String SQL = "SELECT COUNT(*) FROM vv_sqts_user_login";
		try (DsProxyResultSet rs = executeQuery(SQL)) {
			// COUNT(*) returns one row; an empty result is still mapped to 0.
			if (!rs.next()) {
				return 0;
			}
			return rs.getInt(1);
		} catch (SQLException ex) {
			throw readConfigFailed("ClassicConfigCatalog.countUserLogins", SQL, ex);
		}
	}

	@Override
	public List<RightFromUserLoginJoin> listRightsBySystemAndUser(String system, String userName) throws Exception {
		final String SQL_TEMPLATE = """
				SELECT user_right_id, user_id, first_name, last_name, user_name, system, trans_database_id
				  FROM vw_sqts_gui_user_login2right
				 WHERE system = '%s' AND user_name = '%s'
				""";
		// The values are inlined as SQL literals, so each single quote is doubled. Example:
		// O'Brien becomes 'O''Brien' inside the WHERE clause.
		final String SQL = SQL_TEMPLATE.formatted(system.replace("'", "''"), userName.replace("'", "''"));

		List<RightFromUserLoginJoin> rights = new ArrayList<>();
		try (DsProxyResultSet rs = executeQuery(SQL)) {
			while (rs.next()) {
				RightFromUserLoginJoin right = new RightFromUserLoginJoin();
				right.getMappedPK().setId(rs.getLong("USER_RIGHT_ID"));
				right.setUserId(rs.getLong("USER_ID"));
				right.setFirstName(rs.getString("FIRST_NAME"));
				right.setLastName(rs.getString("LAST_NAME"));
				right.setUserName(rs.getString("USER_NAME"));
				right.setSystem(rs.getString("SYSTEM"));
				right.setTransDbId(rs.getLong("TRANS_DATABASE_ID"));
				rights.add(right);
			}
		} catch (SQLException ex) {
			// The error detail carries the unfilled template, so the user-supplied values do not
			// appear in the report.
			throw readConfigFailed("ClassicConfigCatalog.listRightsBySystemAndUser", SQL_TEMPLATE, ex);
		}
		return rights;
	}

	@Override
	public List<User> listUsers() throws Exception {
		final String SQL = "SELECT user_id, first_name, last_name FROM vv_sqts_user ORDER BY last_name";
		List<User> users = new ArrayList<>();
		try (DsProxyResultSet rs = executeQuery(SQL)) {
			while (rs.next()) {
				User user = new User();
				user.getMappedPK().setId(rs.getLong("USER_ID"));
				user.setFirstName(rs.getString("FIRST_NAME"));
				user.setLastName(rs.getString("LAST_NAME"));
				users.add(user);
			}
		} catch (SQLException ex) {
			throw readConfigFailed("ClassicConfigCatalog.listUsers", SQL, ex);
		}
		return users;
	}

	@Override
	public List<UserLogin> listUserLogins(User user) throws Exception {
		// The id is formatted with %d, so only a number is inlined into the statement.
		final String SQL = ("SELECT user_id, system, user_name FROM vv_sqts_user_login WHERE user_id = %d")
				.formatted(user.getMappedPK().getId());
		List<UserLogin> logins = new ArrayList<>();
		try (DsProxyResultSet rs = executeQuery(SQL)) {
			while (rs.next()) {
				UserLogin login = new UserLogin();
				login.getMappedPK().setUserId(rs.getLong("USER_ID"));
				login.getMappedPK().setSystem(rs.getString("SYSTEM"));
				login.setUserName(rs.getString("USER_NAME"));
				logins.add(login);
			}
		} catch (SQLException ex) {
			throw readConfigFailed("ClassicConfigCatalog.listUserLogins", SQL, ex);
		}
		return logins;
	}

	@Override
	public List<Role> listRoles() throws Exception {
		final String SQL = "SELECT role_id, role_name, role_type, role_description FROM vv_sqts_role ORDER BY role_name";
		List<Role> roles = new ArrayList<>();
		try (DsProxyResultSet rs = executeQuery(SQL)) {
			while (rs.next()) {
				Role role = new Role();
				role.getMappedPK().setId(rs.getLong("ROLE_ID"));
				role.setName(rs.getString("ROLE_NAME"));
				// A NULL type leaves the Role's own default type in place rather than setting
				// null.
				String type = rs.getString("ROLE_TYPE");
				if (type != null) {
					role.setType(type);
				}
				role.setDescription(rs.getString("ROLE_DESCRIPTION"));
				roles.add(role);
			}
		} catch (SQLException ex) {
			throw readConfigFailed("ClassicConfigCatalog.listRoles", SQL, ex);
		}
		return roles;
	}

	@Override
	public List<RightDb> listRights() throws Exception {
		final String SQL = "SELECT user_right_id, user_right_name, user_right_type, user_right_description FROM vv_sqts_user_right";
		List<RightDb> rights = new ArrayList<>();
		try (DsProxyResultSet rs = executeQuery(SQL)) {
			while (rs.next()) {
				RightDb right = new RightDb();
				right.getMappedPK().setId(rs.getLong("USER_RIGHT_ID"));
				right.setName(rs.getString("USER_RIGHT_NAME"));
				String type = rs.getString("USER_RIGHT_TYPE");
				if (type != null) {
					right.setType(type);
				}
				right.setDescription(rs.getString("USER_RIGHT_DESCRIPTION"));
				rights.add(right);
			}
		} catch (SQLException ex) {
			throw readConfigFailed("ClassicConfigCatalog.listRights", SQL, ex);
		}
		return rights;
	}

	@Override
	public List<Role> listRolesByUserAndTransDb(User user, TransDbConnection tdb) throws Exception {
		// Roles come through user2role and are limited to one user and one environment; the join
		// with vv_sqts_user keeps only roles whose user row exists.
		final String SQL = ("SELECT r.role_id, r.role_name, r.role_type, r.role_description\n"
				+ "  FROM vv_sqts_role r\n"
				+ "  JOIN vv_sqts_user2role u2r ON r.role_id = u2r.role_id\n"
				+ "  JOIN vv_sqts_user u ON u2r.user_id = u.user_id\n"
				+ " WHERE u.user_id = %d AND u2r.trans_database_id = %d\n")
				.formatted(user.getMappedPK().getId(), tdb.getMappedPK().getId());
		List<Role> roles = new ArrayList<>();
		try (DsProxyResultSet rs = executeQuery(SQL)) {
			while (rs.next()) {
				Role role = new Role();
				role.getMappedPK().setId(rs.getLong("ROLE_ID"));
				role.setName(rs.getString("ROLE_NAME"));
				String type = rs.getString("ROLE_TYPE");
				if (type != null) {
					role.setType(type);
				}
				role.setDescription(rs.getString("ROLE_DESCRIPTION"));
				roles.add(role);
			}
		} catch (SQLException ex) {
			throw readConfigFailed("ClassicConfigCatalog.listRolesByUserAndTransDb", SQL, ex);
		}
		return roles;
	}

	@Override
	public List<RightDb> listSingleRightsByUserAndTransDb(User user, TransDbConnection tdb) throws Exception {
		// Rights granted to the user directly, not through a role, for one environment via
		// user2user_right.
		final String SQL = ("SELECT r.user_right_id, r.user_right_name, r.user_right_type, r.user_right_description\n"
				+ "  FROM vv_sqts_user_right r\n"
				+ "  JOIN vv_sqts_user2user_right u2ur ON r.user_right_id = u2ur.user_right_id\n"
				+ "  JOIN vv_sqts_user u ON u2ur.user_id = u.user_id\n"
				+ " WHERE u.user_id = %d AND u2ur.trans_database_id = %d\n")
				.formatted(user.getMappedPK().getId(), tdb.getMappedPK().getId());
		List<RightDb> rights = new ArrayList<>();
		try (DsProxyResultSet rs = executeQuery(SQL)) {
			while (rs.next()) {
				RightDb right = new RightDb();
				right.getMappedPK().setId(rs.getLong("USER_RIGHT_ID"));
				right.setName(rs.getString("USER_RIGHT_NAME"));
				String type = rs.getString("USER_RIGHT_TYPE");
				if (type != null) {
					right.setType(type);
				}
				right.setDescription(rs.getString("USER_RIGHT_DESCRIPTION"));
				rights.add(right);
			}
		} catch (SQLException ex) {
			throw readConfigFailed("ClassicConfigCatalog.listSingleRightsByUserAndTransDb", SQL, ex);
		}
		return rights;
	}

	@Override
	public List<RightDb> listRightsByRole(Role role) throws Exception {
		// Rights reached through role2user_right; this mapping has no environment column, so a
		// role carries the same rights everywhere.
		final String SQL = ("SELECT ur.user_right_id, ur.user_right_name, ur.user_right_type, ur.user_right_description\n"
				+ "  FROM vv_sqts_user_right ur\n"
				+ "  JOIN vv_sqts_role2user_right r2ur ON ur.user_right_id = r2ur.user_right_id\n"
				+ "  JOIN vv_sqts_role r ON r2ur.role_id = r.role_id\n"
				+ " WHERE r.role_id = %d\n")
				.formatted(role.getMappedPK().getId());
		List<RightDb> rights = new ArrayList<>();
		try (DsProxyResultSet rs = executeQuery(SQL)) {
			while (rs.next()) {
				RightDb right = new RightDb();
				right.getMappedPK().setId(rs.getLong("USER_RIGHT_ID"));
				right.setName(rs.getString("USER_RIGHT_NAME"));
				String type = rs.getString("USER_RIGHT_TYPE");
				if (type != null) {
					right.setType(type);
				}
				right.setDescription(rs.getString("USER_RIGHT_DESCRIPTION"));
				rights.add(right);
			}
		} catch (SQLException ex) {
			throw readConfigFailed("ClassicConfigCatalog.listRightsByRole", SQL, ex);
		}
		return rights;
	}

	// ==================================================================
	// Plain writes (UPDATE/DELETE/INSERT)
	// ==================================================================

	@Override
	public void saveUserWithUserLogins(User user) throws Exception {
		// The user row is saved first, so a new user has its id in the primary key before the
		// logins are written with it.
		saveUserRow(user);

		long userId = user.getMappedPK().getId();
		// The logins are replaced wholesale. Example: stored logins A and B with new logins A and
		// C leads to deleting both rows and inserting A and C, all in the same open transaction.
		executeWrite("ClassicConfigCatalog.saveUserWithUserLogins", "DELETE\n  FROM vv_sqts_user_login\n WHERE user_id = ?\n", ps -> {
			ps.setLong(1, userId);
		});
		List<UserLogin> userLogins = user.getUserLogins();
		for (UserLogin ul : userLogins) {
			// Copies the possibly new user id into each login so the inserted rows point at the
			// saved user.
			ul.getMappedPK().setUserId(userId);
			executeWrite("ClassicConfigCatalog.saveUserWithUserLogins", "INSERT INTO vv_sqts_user_login (user_id, system, user_name)\nVALUES (?, ?, ?)\n", ps -> {
				ps.setLong(1, ul.getMappedPK().getUserId());
				ps.setString(2, ul.getMappedPK().getSystem());
				ps.setString(3, ul.getUserName());
			});
		}
	}

	@Override
	public void deleteUserCascade(User user) throws Exception {
		// Five deletes run in one uncommitted transaction. If one fails, the earlier deletes stay
		// pending until the caller rolls back.
		long userId = user.getMappedPK().getId();
		executeWrite("ClassicConfigCatalog.deleteUserCascade", "DELETE\n  FROM vv_sqts_user_login\n WHERE user_id = ?\n", ps -> {
			ps.setLong(1, userId);
		});
		executeWrite("ClassicConfigCatalog.deleteUserCascade", "DELETE\n  FROM vv_sqts_user\n WHERE user_id = ?\n", ps -> {
			ps.setLong(1, userId);
		});
		executeWrite("ClassicConfigCatalog.deleteUserCascade", "DELETE\n  FROM vv_sqts_user_pref\n WHERE user_id = ?\n", ps -> {
			ps.setLong(1, userId);
		});
		executeWrite("ClassicConfigCatalog.deleteUserCascade", "DELETE\n  FROM vv_sqts_user2user_right\n WHERE user_id = ?\n", ps -> {
			ps.setLong(1, userId);
		});
		executeWrite("ClassicConfigCatalog.deleteUserCascade", "DELETE\n  FROM vv_sqts_user2role\n WHERE user_id = ?\n", ps -> {
			ps.setLong(1, userId);
		});
	}

	@Override
	public void saveRole(Role role) throws Exception {
		MappedLongPrimaryKey pk = role.getMappedPK();
		// A null key means a new role, which is inserted; otherwise the row with that id is
		// updated.
		if (pk.isNull()) {
			Long id = pk.getValueOfNotGeneratedMappedPkProperty();
			executeWrite("ClassicConfigCatalog.saveRole", "INSERT INTO vv_sqts_role (role_id, role_name, role_type, role_description)\nVALUES (?, ?, ?, ?)\n", ps -> {
				// With no id available, NULL is bound for role_id, and the key in memory stays
				// unset.
				if (id == null) {
					ps.setNull(1, Types.BIGINT);
				} else {
					ps.setLong(1, id);
				}
				ps.setString(2, role.getName());
				ps.setString(3, role.getType());
				ps.setString(4, role.getDescription());
			});
			// The id is stored only after executeWrite returns, because a failed insert throws
			// before this point.
			if (id != null) {
				pk.setId(id);
			}
		} else {
			executeWrite("ClassicConfigCatalog.saveRole", "UPDATE vv_sqts_role\n   SET role_name = ?, role_type = ?, role_description = ?\n"
					+ " WHERE role_id = ?\n", ps -> {
						ps.setString(1, role.getName());
						ps.setString(2, role.getType());
						ps.setString(3, role.getDescription());
						ps.setLong(4, pk.getId());
					});
		}
	}

	@Override
	public void deleteRoleCascading(Role role) throws Exception {
		// All three deletes key on the same role id and stay pending together until commit or
		// rollback.
		long roleId = role.getMappedPK().getId();
		executeWrite("ClassicConfigCatalog.deleteRoleCascading", "DELETE\n  FROM vv_sqts_role\n WHERE role_id = ?\n", ps -> {
			ps.setLong(1, roleId);
		});
		executeWrite("ClassicConfigCatalog.deleteRoleCascading", "DELETE\n  FROM vv_sqts_role2user_right\n WHERE role_id = ?\n", ps -> {
			ps.setLong(1, roleId);
		});
		executeWrite("ClassicConfigCatalog.deleteRoleCascading", "DELETE\n  FROM vv_sqts_user2role\n WHERE role_id = ?\n", ps -> {
			ps.setLong(1, roleId);
		});
	}

	/**
	 * The mapping is replaced for one user and one environment: delete, then insert each role. An
	 * empty list just removes all of that user's roles there, and rows for other environments stay
	 * untouched.
	 */
	@Override
	public void saveRolesForUser(User user, TransDbConnection tdb, List<Role> roles) throws Exception {
		long userId = user.getMappedPK().getId();
		long transDbId = tdb.getMappedPK().getId();
		executeWrite("ClassicConfigCatalog.saveRolesForUser", "DELETE\n  FROM vv_sqts_user2role\n WHERE user_id = ? AND trans_database_id = ?\n", ps -> {
			ps.setLong(1, userId);
			ps.setLong(2, transDbId);
		});
		for (Role role : roles) {
			executeWrite("ClassicConfigCatalog.saveRolesForUser", "INSERT INTO vv_sqts_user2role (user_id, role_id, trans_database_id)\nVALUES (?, ?, ?)\n", ps -> {
				ps.setLong(1, userId);
				ps.setLong(2, role.getMappedPK().getId());
				ps.setLong(3, transDbId);
			});
		}
	}

	/**
	 * Same replace pattern as saveRolesForUser, for direct rights in user2user_right.
	 */
	@Override
	public void saveSingleRightsForUser(User user, TransDbConnection tdb, List<RightDb> rights) throws Exception {
		long userId = user.getMappedPK().getId();
		long transDbId = tdb.getMappedPK().getId();
		executeWrite("ClassicConfigCatalog.saveSingleRightsForUser", "DELETE\n  FROM vv_sqts_user2user_right\n WHERE user_id = ? AND trans_database_id = ?\n", ps -> {
			ps.setLong(1, userId);
			ps.setLong(2, transDbId);
		});
		for (RightDb rightDb : rights) {
			executeWrite("ClassicConfigCatalog.saveSingleRightsForUser", "INSERT INTO vv_sqts_user2user_right (user_id, user_right_id, trans_database_id)\nVALUES (?, ?, ?)\n", ps -> {
				ps.setLong(1, userId);
				ps.setLong(2, rightDb.getMappedPK().getId());
				ps.setLong(3, transDbId);
			});
		}
	}

	/**
	 * The role's rights are replaced across all environments, because role2user_right has no
	 * environment column.
	 */
	@Override
	public void saveRightsForRole(Role role, List<RightDb> rights) throws Exception {
		long roleId = role.getMappedPK().getId();
		executeWrite("ClassicConfigCatalog.saveRightsForRole", "DELETE\n  FROM vv_sqts_role2user_right\n WHERE role_id = ?\n", ps -> {
			ps.setLong(1, roleId);
		});
		for (RightDb right : rights) {
			executeWrite("ClassicConfigCatalog.saveRightsForRole", "INSERT INTO vv_sqts_role2user_right (role_id, user_right_id)\nVALUES (?, ?)\n", ps -> {
				ps.setLong(1, roleId);
				ps.setLong(2, right.getMappedPK().getId());
			});
		}
	}

	/**
	 * Relies on listDomains' sort order: it returns the first domain's id, or 1 when the list is
	 * empty (including when there is no domain table) or that id is null.
	 */
	private long firstDomainIdOrDefault() throws Exception {
		List<Domain> domains = listDomains();
		if (domains != null && !domains.isEmpty()) {
			Long id = domains.get(0).getDomainId();
			return (id != null) ? id.longValue() : DEFAULT_DOMAIN_ID;
		}
		return DEFAULT_DOMAIN_ID;
	}

	/**
	 * Opens the config database from the current application settings as a
	 * DS-Proxy connection with autocommit switched off.
	 *
	 * @throws DatasqillException
	 *             when the config database cannot be opened
	 */
	private static DsProxyConnection openConfigConnection() throws DatasqillException {
		// The settings are read on every open, so a reconnect uses the current URL and
		// credentials.
		Config config = ConfigModel.getInstance().getConfig();
		try {
			DsProxyConnection conn = DsProxyConnection.createConnection(config.getUrl(), config.getUsr(), config.getPwd(), null);
			// With autocommit off, writes gather into one transaction ended by commitConfig or
			// rollbackConfig, and the FOR UPDATE lock row stays held in between.
			conn.setAutoCommit(false);
			return conn;
		} catch (SQLException e) {
			throw openConfigFailed(e);
		}
	}

	/**
	 * Double-checked locking on a volatile field makes the probe run once per instance. The
	 * connection argument matters only on that first call, and a failed probe leaves the flag null
	 * so the next call tries again.
	 */
	private void checkDomainTable(DsProxyConnection conn) throws DatasqillException {
		if (hasDomainTable == null) {
			synchronized (this) {
				if (hasDomainTable == null) {
					try {
						DsProxyDatabaseMetaData md = conn.getMetaData();
						String schemaName = conn.escapeUnderline(conn.getCurrentSchema());
						String tableName = conn.escapeUnderline("VV_DATASQILL_BUSINESS_AREA");
						// next() is true if at least one table or view of that name exists in the
						// current schema.
						hasDomainTable = md.getTables(null, schemaName, tableName, DB_TABLE_AND_VIEW_TYPE_ARRAY).next();
					} catch (SQLException e) {
						throw readConfigFailed("ClassicConfigCatalog.checkDomainTable", null, e);
					}
				}
			}
		}
	}

	/**
	 * Probes only BUSINESS_AREA_ID and takes its presence as the answer for all of COL_NEW; same
	 * once-only locking and retry-on-failure as checkDomainTable.
	 */
	private void loadNewDomainColumns(DsProxyConnection conn) throws DatasqillException {
		if (hasNewDomainColumns == null) {
			synchronized (this) {
				if (hasNewDomainColumns == null) {
					try {
						DsProxyDatabaseMetaData md = conn.getMetaData();
						String schemaName = conn.escapeUnderline(conn.getCurrentSchema());
						String tableName = conn.escapeUnderline(TABLE_TRANS_DATABASE);
						String columnName = conn.escapeUnderline(COL_BUSINESS_AREA_ID);
						hasNewDomainColumns = md.getColumns(null, schemaName, tableName, columnName).next();
					} catch (SQLException e) {
						throw readConfigFailed("ClassicConfigCatalog.loadNewDomainColumns", null, e);
					}
				}
			}
		}
	}

	/**
	 * Persists the user row (plain UPDATE/INSERT).
	 */
	private void saveUserRow(User user) throws DatasqillException {
		MappedLongPrimaryKey pk = user.getMappedPK();
		// Same insert-or-update choice as saveRole. Failures are reported under the
		// saveUserWithUserLogins name, the only caller.
		if (pk.isNull()) {
			Long id = pk.getValueOfNotGeneratedMappedPkProperty();
			executeWrite("ClassicConfigCatalog.saveUserWithUserLogins", "INSERT INTO vv_sqts_user (user_id, first_name, last_name)\nVALUES (?, ?, ?)\n", ps -> {
				if (id == null) {
					ps.setNull(1, Types.BIGINT);
				} else {
					ps.setLong(1, id);
				}
				ps.setString(2, user.getFirstName());
				ps.setString(3, user.getLastName());
			});
			if (id != null) {
				pk.setId(id);
			}
		} else {
			executeWrite("ClassicConfigCatalog.saveUserWithUserLogins", "UPDATE vv_sqts_user\n   SET first_name = ?, last_name = ?\n WHERE user_id = ?\n", ps -> {
				ps.setString(1, user.getFirstName());
				ps.setString(2, user.getLastName());
				ps.setLong(3, pk.getId());
			});
		}
	}

	/**
	 * The result is the highest value plus one. With no row or a NULL maximum, max stays 0
	 * (getLong reads NULL as 0), so an empty table gives 1; a MAX of 41 gives 42.
	 */
	private long nextIdFromMax(String sql, String physical) throws DatasqillException {
		try (DsProxyResultSet rs = executeQuery(sql)) {
			long max = 0L;
			if (rs.next() && !rs.wasNull()) {
				max = rs.getLong(1);
			}
			return max + 1L;
		} catch (SQLException e) {
			throw readConfigFailed(physical, sql, e);
		}
	}

	private void lockConfigResource(ConfigDbResource resource) throws DatasqillException {
		// NOWAIT makes a lock held by another session fail immediately instead of blocking.
		// lockConfigFailed turns that failure into ERR_OBJECT_LOCKED.
		final String SQL = "SELECT resource_name\n  FROM datasqill_resource_lock\n WHERE resource_name = ?\n   FOR UPDATE NOWAIT\n";
		try (DsProxyPreparedStatement ps = configDb.prepareStatement(SQL)) {
			ps.setString(1, resource.getName());
			try (DsProxyResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					// A missing lock row is an error. The DatasqillException thrown here is not an
					// SQLException, so it passes the outer catch unchanged and keeps the
					// write-failure id.
					throw writeConfigFailed("ClassicConfigCatalog.lockConfigResource", SQL,
							new SQLException("Resource lock row missing: " + resource.getName()));
				}
				// pendingWork is set only once the lock row is actually held.
				pendingWork = true;
			}
		} catch (SQLException e) {
			throw lockConfigFailed("ClassicConfigCatalog.lockConfigResource", SQL, e);
		}
	}

	private void commitConfig(String physical) throws DatasqillException {
		try {
			// Ends the transaction: all pending writes become visible and the FOR UPDATE lock row
			// is released.
			configDb.commit();
			// Cleared only after a successful commit; a failed commit leaves pendingWork set, so
			// reads will not reconnect.
			pendingWork = false;
		} catch (SQLException e) {
			throw writeConfigFailed(physical, "COMMIT", e);
		}
	}

	private void rollbackConfig(String physical) throws DatasqillException {
		try {
			// The flag is cleared before the rollback call, so it is false even when the rollback
			// throws.
			pendingWork = false;
			configDb.rollback();
		} catch (SQLException e) {
			throw writeConfigFailed(physical, "ROLLBACK", e);
		}
	}

	private void executeWrite(String physical, String sql, StatementBinder binder) throws DatasqillException {
		// Set before preparing, so any write attempt, even a failed one, keeps the connection from
		// being swapped until commit or rollback.
		pendingWork = true;
		try (DsProxyPreparedStatement ps = configDb.prepareStatement(sql)) {
			// A null binder runs the statement without setting any parameters.
			if (binder != null) {
				binder.bind(ps);
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			throw writeConfigFailed(physical, sql, e);
		}
	}

	/**
	 * A custom interface, unlike java.util.function.Consumer, lets the binding lambdas throw
	 * SQLException, which executeWrite then wraps.
	 */
	@FunctionalInterface
	private interface StatementBinder {
		void bind(DsProxyPreparedStatement ps) throws SQLException;
	}

	/**
	 * A null sql (the metadata probes) produces an error without statement details; otherwise the
	 * SQL text is attached.
	 */
	private static DatasqillException readConfigFailed(String physical, String sql, SQLException e) {
		DatasqillError error = new DatasqillError(DatasqillErrorID.ERR_UNEXPECTED_REPOSITORY_SQL_ERROR, "gui", "Read Config",
				physical, e);
		if (sql != null) {
			error.defineErrorCausingObjectDetails(sql, new String[0], null);
		}
		return new DatasqillException(error);
	}

	private static DatasqillException writeConfigFailed(String physical, String sql, SQLException e) {
		DatasqillError error = new DatasqillError(DatasqillErrorID.ERR_UNEXPECTED_REPOSITORY_SQL_ERROR, "gui", "Write Config",
				physical, e);
		if (sql != null) {
			error.defineErrorCausingObjectDetails(sql, new String[0], null);
		}
		return new DatasqillException(error);
	}

	private static DatasqillException openConfigFailed(SQLException e) {
		return new DatasqillException(
				new DatasqillError(DatasqillErrorID.ERR_LOAD_CONNECTIONS_BY_GUI, "gui", "Open Config",
						"ClassicConfigCatalog.openConfigConnection", e));
	}

	/**
	 * Lock timeouts get ERR_OBJECT_LOCKED so callers can tell "in use elsewhere" apart from other
	 * SQL failures; the rest use the generic repository error.
	 */
	private static DatasqillException lockConfigFailed(String physical, String sql, SQLException e) {
		DatasqillErrorID id = isLockTimeout(e)
				? DatasqillErrorID.ERR_OBJECT_LOCKED
				: DatasqillErrorID.ERR_UNEXPECTED_REPOSITORY_SQL_ERROR;
		DatasqillError error = new DatasqillError(id, "gui", "Write Config", physical, e);
		if (sql != null) {
			error.defineErrorCausingObjectDetails(sql, new String[0], null);
		}
		return new DatasqillException(error);
	}

	/**
	 * True for H2's timeout exception class, or for any driver reporting vendor error code 54; any
	 * other code counts as an ordinary failure.
	 */
	private static boolean isLockTimeout(SQLException e) {
		if (e instanceof JdbcSQLTimeoutException) {
			return true;
		}
		return e.getErrorCode() == 54;
	}
}

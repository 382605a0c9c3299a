/*
 * Holds one domain's runtime state: the project and master data sources, a token client, the
 * environment connections and a lazily built SQL formatter config. An instance starts closed. open
 * stores the given objects and registers this instance on the environments and on the REST and
 * host data source variants; close removes those links and drops the references. projects, master
 * and sqlFormatterConfig throw DatasqillException while closed, but environments and getToken
 * answer in any state.
 */
package de.galvevel.workbench.domain;

import de.datasqill.entity.domain.Domain;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.datasource.HostMasterDataSource;
import de.galvevel.workbench.datasource.JwtClient;
import de.galvevel.workbench.datasource.MasterDataSource;
import de.galvevel.workbench.datasource.ProjectDataSource;
import de.galvevel.workbench.datasource.RestProjectDataSource;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.util.SqlFormatterConfig;

import java.util.List;
import java.util.Objects;

public final class DomainInstance {
	private final Domain domain;

	private boolean open;

	private ProjectDataSource projects;
	private MasterDataSource master;
	private JwtClient jwtClient;

	/**
	 * Starts as an empty list and is reset to one in close, so environments() never returns null.
	 */
	private List<TransDbConnection> environments = List.of();
	private SqlFormatterConfig sqlFormatterConfig;

	public DomainInstance(final Domain domain) {
		this.domain = Objects.requireNonNull(domain, "domain");
		// The domain id must exist because domainId() and the not-open error message both read it.
		Objects.requireNonNull(domain.getDomainId(), "domain.domainId");

		open = false;
	}

	public Long domainId() {
		return domain.getDomainId();
	}

	public Domain getDomain() {
		return domain;
	}

	public boolean isOpen() {
		return open;
	}

	public ProjectDataSource projects() throws DatasqillException {
		requireOpen();
		return projects;
	}

	public MasterDataSource master() throws DatasqillException {
		requireOpen();
		return master;
	}

	public String getToken() throws DatasqillException {
		if (jwtClient == null) {
			return null;
		}
		return jwtClient.getTokenString(false);
	}

	public List<TransDbConnection> environments() {
		return environments;
	}

	public SqlFormatterConfig sqlFormatterConfig() throws DatasqillException {
		requireOpen();
		// Built on the first call after open from the current master. open and close both reset
		// it, so reopening with another master builds a new config.
		if (sqlFormatterConfig == null) {
			sqlFormatterConfig = new SqlFormatterConfig(master);
		}
		return sqlFormatterConfig;
	}

	public void open(final ProjectDataSource projects, final MasterDataSource master, final JwtClient jwtClient,
			final List<TransDbConnection> environments) {
		// projects, master and environments must be non-null. If one is null, open throws before
		// open becomes true, although fields checked earlier keep their new values.
		this.projects = Objects.requireNonNull(projects, "projects");
		this.master = Objects.requireNonNull(master, "master");
		// May be null; getToken then returns null.
		this.jwtClient = jwtClient;
		this.environments = Objects.requireNonNull(environments, "environments");
		sqlFormatterConfig = null;

		for (final TransDbConnection env : this.environments) {
			env.setDomainInstance(this);
		}
		if (this.projects instanceof RestProjectDataSource restProjects) {
			restProjects.setDomainInstance(this);
		}
		if (this.master instanceof HostMasterDataSource hostMaster) {
			hostMaster.setDomainInstance(this);
		}
		// Set last, so the guarded accessors stay blocked until every link above is in place.
		open = true;
	}

	public void close() {
		if (projects instanceof RestProjectDataSource restProjects) {
			restProjects.setDomainInstance(null);
		}
		if (master instanceof HostMasterDataSource hostMaster) {
			hostMaster.setDomainInstance(null);
		}
		// Besides unlinking, each environment also has its service client cleared.
		for (final TransDbConnection env : environments) {
			env.setDomainInstance(null);
			env.clearServiceClient();
		}
		projects = null;
		master = null;
		jwtClient = null;
		environments = List.of();
		sqlFormatterConfig = null;
		open = false;
	}

	public DomainInstance getDomainInstance() {
		return this;
	}

	public void refresh() {
	}

	private void requireOpen() throws DatasqillException {
		if (!open) {
			throw new DatasqillException(DatasqillErrorID.ERR_DOMAIN_INSTANCE_NOT_OPEN, "gui",
					"Domain " + domainId(), "DomainInstance.requireOpen");
		}
	}
}

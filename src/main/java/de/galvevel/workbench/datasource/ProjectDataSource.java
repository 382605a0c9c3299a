/*
 * Declares project data access: listing, reading and saving projects and their elements, listing
 * deployment instances and running deployment ids, and deploying a project. Master data goes
 * through a separate interface.
 */
package de.galvevel.workbench.datasource;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.deployment.DeployProjectRequestPayload;
import de.galvevel.datasqill.deployment.DeploymentInstance;
import de.galvevel.datasqill.repository.dsproject.DsProject;
import de.galvevel.datasqill.repository.dsproject.ProjectElement;
import de.galvevel.datasqill.serverinterface.ServerResponse;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Projekt-spezifischer Datenzugriff (Projekte, Projektelemente, Deployments).
 * <p>
 * Master-Daten (z.&nbsp;B. Konfiguration, Visual-Library-Icons) laufen über {@link MasterDataSource}.
 */
public interface ProjectDataSource {

	List<DsProject> listProjects() throws Exception;

	DsProject saveProject(DsProject project) throws Exception;

	/**
	 * One overload reads a project by id with a caching flag; the other, below, reads it as of a
	 * given copyDate.
	 */
	DsProject readProject(Long projectId, boolean caching) throws Exception;

	DsProject readProject(Long projectId, LocalDateTime copyDate) throws Exception;

	List<ProjectElement> listProjectElements(Long projectId, LocalDateTime copyDate) throws Exception;

	/**
	 * The boolean result reports the outcome of saving all given elements for the project.
	 */
	boolean saveProjectElements(Long projectId, List<ProjectElement> projectElements) throws Exception;

	List<DeploymentInstance> listDeploymentInstances() throws Exception;

	/** Deployment-Instanzen für ein Projekt. */
	List<DeploymentInstance> listDeploymentInstancesByProjectId(Long projectId) throws Exception;

	/**
	 * Returns the raw server response and declares only DatasqillException, unlike the other
	 * methods, which declare Exception.
	 */
	ServerResponse deployProject(DeployProjectRequestPayload projectRequestPayload) throws DatasqillException;

	/** IDs der laufenden Projekt-Deployments. */
	List<Long> listRunningDeploymentIds(boolean onlyActive) throws Exception;
}

package de.galvevel.workbench.datasource;

import com.fasterxml.jackson.core.type.TypeReference;

import de.datasqill.entity.deployment.ReadDeploymentInstancesRequestPayload;
import de.datasqill.entity.deployment.RunningDeploymentsRequestPayload;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.deployment.DeployProjectRequestPayload;
import de.galvevel.datasqill.deployment.DeploymentInstance;
import de.galvevel.datasqill.deployment.ReadDIsByProjectRequestPayload;
import de.galvevel.datasqill.entity.project.ReadProjectElementsByProjectIdRequestPayload;
import de.galvevel.datasqill.entity.project.ReadProjectRequestPayload;
import de.galvevel.datasqill.entity.project.ReadProjectsRequestPayload;
import de.galvevel.datasqill.entity.project.SaveProjectElementsRequestPayload;
import de.galvevel.datasqill.entity.project.SaveProjectRequestPayload;
import de.galvevel.datasqill.repository.dsproject.DsProject;
import de.galvevel.datasqill.repository.dsproject.ProjectElement;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.log.LogUtilities;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * REST-backed {@link ProjectDataSource} — every method sends a single
 * {@code ServerCommand} request through
 * {@link TransDbConnection#callServer(ServerRequest)}.
 *
 * <p>The IDs of running deployments are cached for one minute; a call
 * with {@code cached=true} returns the cached IDs while they are fresh,
 * a call with {@code cached=false} always refetches and updates the
 * cache.</p>
 */
public class RestProjectDataSource implements ProjectDataSource
  {
    /* ==========================Constants================================== */
    private static final Logger LOGGER = Logger.getLogger(RestProjectDataSource.class.getName());

    /** Cache window for {@link #listRunningDeploymentIds(boolean)} — calls
     *  with {@code cached=true} within this age window return the cached
     *  list instead of hitting the server.*/
    private static final long RUNNING_DEPLOYMENTS_CACHE_MINUTES = 1L;


    /* ==========================Fields===================================== */
    /** The live connection wrapper used for all server calls. */
    private final TransDbConnection connection;

    /** Cache state for {@link #listRunningDeploymentIds(boolean)} — the
     *  cached IDs and the timestamp of the last successful fetch. */
    private final AtomicReference<CachedRunningDeployments> runningDeploymentsCache = new AtomicReference<>();

    /** Optional domain-instance override — when non-null, takes precedence
     *  over {@link TransDbConnection#getDomainInstance()}. Set by
     *  {@link #setDomainInstance(DomainInstance)}. */
    private DomainInstance domainInstance;


    /* ==========================Constructors=============================== */
    /** Constructor.
     * @param connection The fully-set-up {@link TransDbConnection} — must
     *                   have a service client configured (so
     *                   {@link TransDbConnection#getServiceClient()}
     *                   returns a non-null instance).
     * @throws NullPointerException if {@code connection} is {@code null}.
     * @throws DatasqillException   if {@code connection.getServiceClient()}
     *                              is {@code null}.
     */
    public RestProjectDataSource(TransDbConnection connection) throws DatasqillException
      {
        // Checked before calling getServiceClient() below, so a null connection fails here with a
        // named NullPointerException.
        this.connection = Objects.requireNonNull(connection, "connection");
        if (connection.getServiceClient() == null)
          {
            // Falls back to a fixed label when the connection has no name, so the error always
            // names its source.
            throw new DatasqillException(DatasqillErrorID.ERR_REST_CONNECTION_ERROR, "gui", "No ServiceClient for connection", connection.getName() != null ? connection.getName() : "TransDbConnection");
          }
      }


    /* ==========================Methods==================================== */
    /** Sets the {@link DomainInstance} to expose to consumers. May be
     *  {@code null} to reset.
     * @param domainInstance The domain instance, or null.
     */
    public void setDomainInstance(DomainInstance domainInstance)
      {
        this.domainInstance = domainInstance;
      }

    /** Returns the configured {@link DomainInstance}, or the connection's
     *  one if none is set. */
    public DomainInstance getDomainInstance()
      {
        // A non-null override always wins; passing null to setDomainInstance reverts to the
        // connection's own instance.
        if (domainInstance != null) return domainInstance;
        return connection.getDomainInstance();
      }

    /** {@inheritDoc}
     *  Maps to {@link ServerCommand#READ_PROJECTS} via the connection's
     *  {@link TransDbConnection#callServer(ServerRequest)} entry point.
     */
    @Override
    public List<DsProject> listProjects() throws Exception
      {
        ServerRequest serverRequest = new ServerRequest(ServerCommand.READ_PROJECTS, new ReadProjectsRequestPayload());
        ServerResponse serverResponse = connection.callServer(serverRequest);
        // A structured server error is preferred. Otherwise the plain message is used, and failing
        // that a fixed text, so the thrown exception never carries a null message.
        if (serverResponse.hasErrorOnServerOccurred())
          {
            if (serverResponse.getDatasqillError() != null)
              {
                throw new DatasqillException(serverResponse.getDatasqillError());
              }
            throw new Exception(serverResponse.getErrorMessage() != null ? serverResponse.getErrorMessage() : "Error reading projects");
          }
        List<DsProject> projects = serverResponse.getPayload(new TypeReference<List<DsProject>>()
          {
          });
        // A null payload is returned as an empty list, so callers never receive null from this
        // method.
        return projects == null ? List.of() : projects;
      }

    /** {@inheritDoc}
     *  Maps to {@link ServerCommand#SAVE_PROJECT} via
     *  {@link SaveProjectRequestPayload}.
     */
    @Override
    public DsProject saveProject(DsProject project) throws Exception
      {
        Objects.requireNonNull(project, "project");
        ServerRequest serverRequest =
                new ServerRequest(
                        ServerCommand.SAVE_PROJECT,
                        new SaveProjectRequestPayload(project));
        ServerResponse serverResponse = connection.callServer(serverRequest);
        // Same error mapping as listProjects: structured error first, then message, then fixed
        // text.
        if (serverResponse.hasErrorOnServerOccurred())
          {
            if (serverResponse.getDatasqillError() != null)
              {
                throw new DatasqillException(serverResponse.getDatasqillError());
              }
            throw new Exception(serverResponse.getErrorMessage() != null ? serverResponse.getErrorMessage() : "Error saving project");
          }
        return (DsProject) serverResponse.getPayload(DsProject.class);
      }

    /** {@inheritDoc}
     *  Maps to {@link ServerCommand#READ_PROJECT} via
     *  {@link ReadProjectRequestPayload} with no {@code editTimeStamp}.
     */
    @Override
    public DsProject readProject(Long projectId, boolean failOnError) throws Exception
      {
        Objects.requireNonNull(projectId, "projectId");
        ServerRequest serverRequest =
                new ServerRequest(
                        ServerCommand.READ_PROJECT,
                        new ReadProjectRequestPayload(projectId, null));
        // Only DatasqillException is governed by failOnError. Any other exception from the call or
        // payload mapping propagates in both modes.
        try
          {
            ServerResponse serverResponse = connection.callServer(serverRequest);
            return (DsProject) serverResponse.getPayload(DsProject.class);
          }
        catch (DatasqillException e)
          {
            // With failOnError false, a DatasqillException yields null, so callers must
            // null-check.
            if (failOnError) throw e;
            return null;
          }
      }

    /** {@inheritDoc}
     *  Maps to {@link ServerCommand#READ_PROJECT} via
     *  {@link ReadProjectRequestPayload} with the supplied
     *  {@code editTimeStamp}. Server errors are logged and shown, and
     *  {@code null} is returned.
     */
    @Override
    public DsProject readProject(Long projectId, LocalDateTime editTimeStamp) throws Exception
      {
        Objects.requireNonNull(projectId, "projectId");
        ServerRequest serverRequest =
                new ServerRequest(
                        ServerCommand.READ_PROJECT,
                        new ReadProjectRequestPayload(projectId, editTimeStamp));
        // A DatasqillException is logged, shown in a dialog, and yields null rather than
        // propagating. Other exceptions still propagate.
        try
          {
            ServerResponse serverResponse = connection.callServer(serverRequest);
            return (DsProject) serverResponse.getPayload(DsProject.class);
          }
        catch (DatasqillException e)
          {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "REST request", e);
            return null;
          }
      }

    /** {@inheritDoc}
     *  Maps to {@link ServerCommand#READ_PROJECT_ELEMENTS_BY_PROJECT_ID}
     *  via {@link ReadProjectElementsByProjectIdRequestPayload}.
     */
    @Override
    public List<ProjectElement> listProjectElements(Long projectId, LocalDateTime editTimeStamp) throws Exception
      {
        Objects.requireNonNull(projectId, "projectId");
        ReadProjectElementsByProjectIdRequestPayload payload = new ReadProjectElementsByProjectIdRequestPayload(projectId, editTimeStamp);
        ServerRequest serverRequest =
                new ServerRequest(ServerCommand.READ_PROJECT_ELEMENTS_BY_PROJECT_ID, payload);
        try
          {
            ServerResponse serverResponse = connection.callServer(serverRequest);
            // A null payload is passed through unchanged, so this method can return null on
            // success as well as from the catch below.
            return serverResponse.getPayload(new TypeReference<List<ProjectElement>>()
              {
              });
          }
        catch (DatasqillException e)
          {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "REST request", e);
            return null;
          }
      }

    /** {@inheritDoc}
     *  Maps to {@link ServerCommand#SAVE_PROJECT_ELEMENTS} via
     *  {@link SaveProjectElementsRequestPayload}.
     */
    @Override
    public boolean saveProjectElements(Long projectId, List<ProjectElement> elements) throws Exception
      {
        Objects.requireNonNull(projectId, "projectId");
        // A null element list is sent as an empty list, so the server never receives a null list.
        List<ProjectElement> list = elements != null ? elements : List.of();
        ServerRequest serverRequest =
                new ServerRequest(
                        ServerCommand.SAVE_PROJECT_ELEMENTS,
                        new SaveProjectElementsRequestPayload(projectId, list));
        ServerResponse serverResponse = connection.callServer(serverRequest);
        if (serverResponse.hasErrorOnServerOccurred())
          {
            if (serverResponse.getDatasqillError() != null)
              {
                throw new DatasqillException(serverResponse.getDatasqillError());
              }
            throw new Exception(serverResponse.getErrorMessage() != null ? serverResponse.getErrorMessage() : "Error saving project elements");
          }
        // Failure is only ever signalled by an exception. This method never returns false.
        return true;
      }

    /** {@inheritDoc}
     *  Maps to {@link ServerCommand#READ_DEPLOYMENT_INSTANCES}.
     */
    @Override
    public List<DeploymentInstance> listDeploymentInstances() throws Exception
      {
        ServerRequest request = new ServerRequest(ServerCommand.READ_DEPLOYMENT_INSTANCES,
                new ReadDeploymentInstancesRequestPayload());
        // Errors are logged, shown, and turned into an empty list, so an empty result cannot tell
        // "no instances" from "request failed".
        try
          {
            ServerResponse resp = connection.callServer(request);
            List<DeploymentInstance> instances = resp.getPayload(new TypeReference<List<DeploymentInstance>>()
              {
              });
            return instances == null ? List.of() : instances;
          }
        catch (DatasqillException e)
          {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "REST request", e);
            return List.of();
          }
      }

    /** {@inheritDoc}
     *  Maps to {@link ServerCommand#READ_DEPLOYMENT_INSTANCES_BY_PROJECT}
     *  via {@link ReadDIsByProjectRequestPayload}.
     */
    @Override
    public List<DeploymentInstance> listDeploymentInstancesByProjectId(Long projectId) throws Exception
      {
        Objects.requireNonNull(projectId, "projectId");
        ServerRequest request = new ServerRequest(ServerCommand.READ_DEPLOYMENT_INSTANCES_BY_PROJECT,
                new ReadDIsByProjectRequestPayload(projectId));
        // Same as listDeploymentInstances: a failure is indistinguishable from a project with no
        // instances.
        try
          {
            ServerResponse resp = connection.callServer(request);
            List<DeploymentInstance> instances = resp.getPayload(new TypeReference<List<DeploymentInstance>>()
              {
              });
            return instances == null ? List.of() : instances;
          }
        catch (DatasqillException e)
          {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "REST request", e);
            return List.of();
          }
      }

    /** {@inheritDoc}
     *  Maps to {@link ServerCommand#DEPLOY_PROJECT} via
     *  {@link DeployProjectRequestPayload}.
     */
    @Override
    public ServerResponse deployProject(DeployProjectRequestPayload payload) throws DatasqillException
      {
        Objects.requireNonNull(payload, "payload");
        // The raw response is returned without inspecting hasErrorOnServerOccurred, so callers
        // must check it themselves.
        return connection.callServer(new ServerRequest(ServerCommand.DEPLOY_PROJECT, payload));
      }

    /** {@inheritDoc}
     *  Maps to {@link ServerCommand#RUNNING_DEPLOYMENTS}, with a
     *  client-side cache — see class Javadoc. Server errors are logged
     *  and yield an empty list.
     */
    @Override
    public List<Long> listRunningDeploymentIds(boolean cached) throws Exception
      {
        // With cached false the cache is never read, but the fetch below still refreshes it.
        if (cached)
          {
            CachedRunningDeployments cachedIds = runningDeploymentsCache.get();
            if (cachedIds != null && cachedIds.isFresh())
              {
                return cachedIds.ids();
              }
          }

        ServerRequest serverRequest = new ServerRequest(ServerCommand.RUNNING_DEPLOYMENTS, new RunningDeploymentsRequestPayload());
        try
          {
            ServerResponse serverResponse = connection.callServer(serverRequest);
            List<Long> ids = serverResponse.getPayload(new TypeReference<List<Long>>()
              {
              });
            // Normalised before caching, so a cached entry never holds a null list.
            if (ids == null) ids = List.of();
            // The cache is replaced only after a successful fetch; a failed fetch leaves the
            // previous entry in place. Two concurrent callers may both fetch, and the last set
            // wins.
            runningDeploymentsCache.set(new CachedRunningDeployments(ids, LocalDateTime.now()));
            return ids;
          }
        catch (DatasqillException e)
          {
            // Failures are only logged, not shown, and are not cached, so the next call retries
            // the server.
            LOGGER.warning("Error occurred while fetching running deployments: " + e.getDatasqillError().getMessage());
            return List.of();
          }
      }

    /** Cache record holding a {@link #listRunningDeploymentIds(boolean)}
     *  result and the timestamp it was fetched. */
    private record CachedRunningDeployments(List<Long> ids, LocalDateTime fetchedAt)
      {
        /** Returns {@code true} when the cached entry is younger than
         *  {@link #RUNNING_DEPLOYMENTS_CACHE_MINUTES} minutes. */
        boolean isFresh()
          {
            // Strictly younger than the window: an entry fetched at 12:00:00 is fresh up to just
            // before 12:01:00 and stale at exactly 12:01:00. The check uses the local wall clock,
            // so setting the clock back keeps an entry fresh for longer.
            return fetchedAt.isAfter(LocalDateTime.now().minusMinutes(RUNNING_DEPLOYMENTS_CACHE_MINUTES));
          }
      }
  }

/*
 * Sends artifact save, delete and load requests to the server over a DbConnection and converts
 * between the server's Artifact and the GUI's ArtifactEntity. Saving goes through saveArtifact,
 * which wraps the artifact in a save payload, calls the server and reads an Artifact back from the
 * response. Loading goes through loadArtifact with an optional edit timestamp; the two mapping
 * helpers then attach the connection and resolve the artifact type through the
 * TreeMetadataServiceClient bean. Failures are handled in two ways: some methods log, show a
 * dialog and return null or nothing, while others throw.
 */
package de.galvevel.workbench.rest;

import de.datasqill.entity.tree.artifact.Artifact;
import de.datasqill.entity.tree.artifact.ArtifactType;
import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.artifact.DeleteArtifactRequestPayload;
import de.galvevel.datasqill.entity.artifact.SaveTreeElementRequestPayload;
import de.galvevel.datasqill.entity.editinfo.ArtifactByEditInfoRequestPayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;
import de.galvevel.workbench.log.LogUtilities;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.logging.Logger;

import org.springframework.stereotype.Component;

@Component
public class ArtifactServiceClient {

  /////////////////////////////////
  // static attributes
  /////////////////////////////////

  /**
   * The logger for this class.
   */
  private final static Logger LOGGER = Logger.getLogger(ArtifactServiceClient.class.getName());

  /////////////////////////////////
  // methods
  /////////////////////////////////

  public Artifact saveArtifact (final Artifact artifact, final DbConnection dbConnection) throws DatasqillException {

    LOGGER.info("Saving artifact: " + artifact);
    SaveTreeElementRequestPayload payload = new SaveTreeElementRequestPayload(artifact);
    ServerRequest serverRequest = new ServerRequest(ServerCommand.SAVE_TREE_ELEMENT, payload);

    // A DatasqillException from callServer propagates unchanged. Only an IOException raised while
    // reading the payload is wrapped as ERR_UNEXPECTED_IO_ERROR.
    ServerResponse serverResponse = dbConnection.callServer(serverRequest);
    try {
      return (Artifact) serverResponse.getPayload(Artifact.class);
    } catch (IOException e) {
      DatasqillError datasqillError = new DatasqillError(DatasqillErrorID.ERR_UNEXPECTED_IO_ERROR, "gui", "save artifact", this.getClass().getName(), e);
      throw new DatasqillException(datasqillError);
    }
  }

  /**
   * Copies the entity's fields into a fresh Artifact and saves it. Only the id of the returned
   * artifact is written back; any other values the server returns are ignored. getArtifactType()
   * must be non-null, because its type id is read directly.
   */
  public ArtifactEntity saveArtifactTreeElement (final ArtifactEntity artifactEntity, final DbConnection dbConnection) throws Exception {

    LOGGER.info("Saving artifact tree element: " + artifactEntity);
    Artifact artifact = new Artifact();
    artifact.setId(artifactEntity.getId());
    artifact.setName(artifactEntity.getName());
    artifact.setParentId(artifactEntity.getParentId());
    artifact.setArtifactTypeId(artifactEntity.getArtifactType().getArtifactTypeId());
    artifact.setDescription(artifactEntity.getArtifactDesc());
    artifact.setSorting(artifactEntity.getSorting());
    artifact.setArtifactContent(artifactEntity.getArtifactContent());
    artifact.setIconId(artifactEntity.getIconId());

    Artifact savedArtifact = saveArtifact(artifact, dbConnection);
    artifactEntity.setId(savedArtifact.getId());
    // Stores the connection used for the save, so later calls to loadArtifact(ArtifactEntity, ...)
    // reach the same server.
    artifactEntity.setDbConnection(dbConnection);

    return artifactEntity;
  }

  /**
   * Server failures are logged and shown in a dialog but not thrown, so the caller cannot tell
   * from this method whether the delete went through.
   */
  public void deleteArtifact (final Long artifactId, final DbConnection dbConnection) {

    LOGGER.info("Deleting artifact with ID: " + artifactId);
    DeleteArtifactRequestPayload payload = new DeleteArtifactRequestPayload(artifactId);
    ServerRequest serverRequest = new ServerRequest(ServerCommand.SAVE_TREE_ELEMENT, payload);
    try {
      dbConnection.callServer(serverRequest);
    } catch (DatasqillException e) {
      // log severe exception and show dialog but do not rethrow
      LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "REST request", e);
    }
  }

  /**
   * Deleted artifacts are excluded here, so the result is null when the artifact is missing, is
   * deleted, or the server call failed.
   */
  public ArtifactEntity loadArtifactEntity (final Long id, final TransDbConnection transDbConnection) throws Exception {

    return loadArtifactEntity(id, transDbConnection, false);
  }

  public ArtifactEntity loadArtifactEntity (final Long id, final TransDbConnection transDbConnection, boolean includeDeleted)
      throws Exception {

    LOGGER.info("Loading artifact entity with ID: " + id);
    // This entity only carries the id and the connection into loadArtifact. The entity returned is
    // a separate one, built by mapToArtifactEntity.
    ArtifactEntity artifactEntity = new ArtifactEntity();
    artifactEntity.setDbConnection(transDbConnection);
    artifactEntity.setId(id);

    // No edit timestamp is passed.
    Artifact artifact = loadArtifact(artifactEntity, null, includeDeleted);
    return mapToArtifactEntity(artifact, transDbConnection);
  }

  public Artifact loadArtifact (final ArtifactEntity artifactEntity, final LocalDateTime editTimeStamp, final boolean includeDeleted)
      throws Exception {

    return loadArtifact(artifactEntity.getId(), artifactEntity.getDbConnection(), editTimeStamp, includeDeleted);
  }

  /**
   * Returns null in three cases: the server call fails (after a dialog), the payload is null, or
   * the artifact is flagged deleted while includeDeleted is false. For example, a deleted artifact
   * yields null with includeDeleted false and is returned with true. An IOException from reading
   * the payload is not caught here and propagates to the caller.
   */
  public Artifact loadArtifact (final Long artifactId, final DbConnection dbConnection, final LocalDateTime editTimeStamp,
      final boolean includeDeleted) throws Exception {

    LOGGER.info("Loading artifact with ID: " + artifactId + " and edit timestamp: " + editTimeStamp);
    ArtifactByEditInfoRequestPayload requestPayload = new ArtifactByEditInfoRequestPayload();
    requestPayload.setArtifactId(artifactId);
    requestPayload.setEditTimeStamp(editTimeStamp);
    ServerRequest serverRequest = new ServerRequest(ServerCommand.READ_ARTIFACT_BY_EDIT_TIME, requestPayload);

    ServerResponse serverResponse;
    try {
      serverResponse = dbConnection.callServer(serverRequest);
    } catch (DatasqillException e) {
      // log severe exception and show dialog but do not rethrow
      LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "REST request", e);
      return null;
    }

    Artifact artifact = (Artifact) serverResponse.getPayload(Artifact.class);
    if (artifact == null || (artifact.isDeleted() && !includeDeleted)) {
      return null;
    }
    return artifact;
  }

  /**
   * Fills the given entity in place instead of returning a new one. The entity must already hold a
   * connection, because a null connection fails at callServer with an exception neither catch
   * handles. If the server returns no artifact, the entity is left unchanged.
   */
  public void loadArtifactContent (final ArtifactEntity artifactEntity, final LocalDateTime editTimeStamp) {

    LOGGER.info("Loading artifact content for artifact with ID: " + artifactEntity.getId() + " and edit timestamp: " + editTimeStamp);
    try {
      DbConnection dbConnection = artifactEntity.getDbConnection();

      ArtifactByEditInfoRequestPayload requestPayload =
          new ArtifactByEditInfoRequestPayload(artifactEntity.getId(), editTimeStamp);
      ServerRequest serverRequest = new ServerRequest(ServerCommand.READ_ARTIFACT_BY_EDIT_TIME, requestPayload);

      ServerResponse serverResponse = dbConnection.callServer(serverRequest);

      Artifact artifact = (Artifact) serverResponse.getPayload(Artifact.class);
      mapToArtifactEntity(artifactEntity, artifact, dbConnection);
    } catch (DatasqillException e) {
      // log severe exception and show dialog but do not rethrow
      LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load artifact content", e);
    } catch (IOException e) {
      // Wraps the IO error with the same error id that saveArtifact uses, so the dialog receives a
      // DatasqillException either way.
      DatasqillError datasqillError = new DatasqillError(DatasqillErrorID.ERR_UNEXPECTED_IO_ERROR, "gui", "load artifact content",
          this.getClass().getName(), e);
      DatasqillException datasqillException = new DatasqillException(datasqillError);
      // log severe exception and show dialog but do not rethrow
      LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load artifact content", datasqillException);
    }
  }

  /**
   * Builds a new entity from the artifact, then sets the connection, the type and the deleted
   * flag. The type is looked up by the artifact's type id in the result of loadArtifactTypes for
   * that connection. A null artifact gives null, which loadArtifactEntity passes straight through.
   */
  private ArtifactEntity mapToArtifactEntity (final Artifact artifact, final DbConnection transDbConnection) {
    if (artifact != null) {
      ArtifactEntity artifactEntity = new ArtifactEntity(artifact);
      artifactEntity.setDbConnection(transDbConnection);
      TreeMetadataServiceClient treeMetadataServiceClient = BeanProvider.getBean(TreeMetadataServiceClient.class);
      Long artifactTypeId = artifact.getArtifactTypeId();

      ArtifactType artifactType = treeMetadataServiceClient.loadArtifactTypes(transDbConnection).get(artifactTypeId);
      artifactEntity.artifactTypeProperty().set(artifactType);
      artifactEntity.setDeleted(artifact.isDeleted());
      return artifactEntity;
    }
    return null;

  }

  /**
   * In-place variant. It overwrites the connection, type, content, description, sorting, icon,
   * name, parent and deleted flag, but keeps the entity's existing id. A null artifact leaves the
   * entity untouched.
   */
  private void mapToArtifactEntity (final ArtifactEntity artifactEntity, final Artifact artifact,
      final DbConnection transDbConnection) {
    if (artifact != null) {
      artifactEntity.setDbConnection(transDbConnection);
      TreeMetadataServiceClient treeMetadataServiceClient = BeanProvider.getBean(TreeMetadataServiceClient.class);
      Long artifactTypeId = artifact.getArtifactTypeId();

      ArtifactType artifactType = treeMetadataServiceClient.loadArtifactTypes(transDbConnection).get(artifactTypeId);
      artifactEntity.artifactTypeProperty().set(artifactType);
      artifactEntity.setArtifactContent(artifact.getArtifactContent());
      artifactEntity.setArtifactDesc(artifact.getDescription());
      artifactEntity.setSorting(artifact.getSorting());
      artifactEntity.setIconId(artifact.getIconId());
      artifactEntity.setName(artifact.getName());
      artifactEntity.setParentId(artifact.getParentId());
      artifactEntity.setDeleted(artifact.isDeleted());
    }
  }

}

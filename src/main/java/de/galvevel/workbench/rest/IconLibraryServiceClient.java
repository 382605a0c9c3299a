/*
 * Wraps the server's lock protocol for the icon library, together with the icon save call. A
 * caller first locks the ICONS resource to get a lock id, may renew that lock, passes the id to
 * saveIcons, and finally unlocks with it. After a save, the icon caches held by
 * TreeMetadataServiceClient and IconService for that connection are invalidated. The static
 * helpers build string keys for the renew endpoint and command.
 */
package de.galvevel.workbench.rest;

import com.fasterxml.jackson.core.type.TypeReference;

import de.datasqill.entity.tree.ElementIcon;
import de.galvevel.datasqill.entity.icon.SaveIconsRequestPayload;
import de.galvevel.datasqill.entity.lock.LockRequestPayload;
import de.galvevel.datasqill.entity.lock.LockResourceType;
import de.galvevel.datasqill.entity.lock.LockResponsePayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.img.IconService;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Client for icon-library REST operations (lock, save, unlock and cache invalidation).
 */
@Component
public class IconLibraryServiceClient {

  @Inject
  private TreeMetadataServiceClient treeMetadataServiceClient;

  /**
   * Returns the lock id from the server's LockResponsePayload, or null when the response has no
   * payload.
   */
  public Long lockIcons(DbConnection dbConnection) throws Exception {

    ServerResponse response = dbConnection.callServer(new ServerRequest(ServerCommand.LOCK,
        LockRequestPayload.forLock(LockResourceType.ICONS)));
    return readLockId(response);
  }

  /**
   * Returns whatever lock id the renew response carries, or null if there is none.
   */
  public Long renewLockIcons(DbConnection dbConnection, Long lockId) throws Exception {

    ServerResponse response = dbConnection.callServer(new ServerRequest(ServerCommand.RENEW_LOCK,
        LockRequestPayload.forLock(LockResourceType.ICONS, lockId)));
    return readLockId(response);
  }

  public void unlockIcons(DbConnection dbConnection, Long lockId) throws Exception {

    dbConnection.callServer(new ServerRequest(ServerCommand.UNLOCK, LockRequestPayload.forLock(LockResourceType.ICONS, lockId)));
  }

  /**
   * A null icon list is sent as an empty list. Caches are invalidated only if the call and the
   * payload read both succeed. A null result map becomes the immutable Map.of(), so callers must
   * not add to the returned map.
   */
  public Map<Long, ElementIcon> saveIcons(DbConnection dbConnection, Long lockId, List<ElementIcon> icons) throws Exception {

    List<ElementIcon> list = icons != null ? icons : new ArrayList<>();
    ServerResponse response = dbConnection.callServer(new ServerRequest(ServerCommand.SAVE_ICONS,
        new SaveIconsRequestPayload(lockId, list)));
    Map<Long, ElementIcon> saved = response.getMapPayload(new TypeReference<Map<Long, ElementIcon>>() {
    });
    invalidateCaches(dbConnection);
    return saved != null ? saved : Map.of();
  }

  private static Long readLockId(ServerResponse response) throws IOException {

    LockResponsePayload payload = (LockResponsePayload) response.getPayload(LockResponsePayload.class);
    return payload != null ? payload.getLockId() : null;
  }

  public void invalidateCaches(DbConnection dbConnection) {

    treeMetadataServiceClient.invalidateElementIcons(dbConnection);
    IconService.invalidateIconLibrary(dbConnection);
  }

  /**
   * Picks the first REST URL if there is one, else "tdb:" plus the id, else "name:" plus the name.
   * A null connection gives the literal "null". Example: with no URLs and id 7, the key is
   * "tdb:7".
   */
  public static String renewEndpointKey(DbConnection dbConnection) {

    if (dbConnection == null) {
      return "null";
    }
    java.util.List<String> restUrls = dbConnection.getRestUrls();
    if (restUrls != null && !restUrls.isEmpty()) {
      return restUrls.get(0);
    }
    Long id = dbConnection.getId();
    return id != null ? "tdb:" + id : "name:" + dbConnection.getName();
  }

  /**
   * Joins the renew command and the ICONS resource type with "#".
   */
  public static String renewCommand() {

    return ServerCommand.RENEW_LOCK.getCommand() + "#" + LockResourceType.ICONS.getResourceType();
  }
}

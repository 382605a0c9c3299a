/*
 * Builds an in-memory tree of entities from a flat set of tree elements. A first pass turns each
 * Folder, Artifact and Sheet into its matching entity, keyed by element id; folder and artifact
 * mapping fetch type metadata through the injected service client for the given connection. A
 * second pass attaches each entity to its parent, found by parent id, or to a synthetic root
 * folder entity when there is no parent id. Elements whose entity is missing or whose parent
 * cannot be found are left out of the tree. A null or empty input set gives null.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.tree;

import de.datasqill.entity.tree.Folder;
import de.datasqill.entity.tree.FolderAttributeType;
import de.datasqill.entity.tree.FolderType;
import de.datasqill.entity.tree.Sheet;
import de.datasqill.entity.tree.TreeElement;
import de.datasqill.entity.tree.artifact.Artifact;
import de.datasqill.entity.tree.artifact.ArtifactType;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.FolderEntity;
import de.galvevel.workbench.log.LogUtilities;
import de.galvevel.workbench.rest.TreeMetadataServiceClient;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import org.springframework.stereotype.Component;

@Component
public class TreeElementConverter {

    /**
     * Instance field with package visibility, unlike the static loggers in the other entities; the
     * folder mapping uses it to report failures.
     */
    Logger LOGGER = Logger.getLogger(TreeElementConverter.class.getName());

    /**
     * Filled in by the container, so the converter has to be obtained as a managed bean; otherwise
     * the folder and artifact mapping fail on a null client.
     */
    @Inject
    private TreeMetadataServiceClient treeMetadataServiceClient;

    /**
     * Converts a set of TreeElements to a tree structure of TreeElementEntities.
     *
     * @param dbConnection   the database connection
     * @param treeElementSet the set of TreeElements
     * @return the root TreeElementEntity of the tree structure or null if the set is null or empty
     */
    public TreeElementEntity convert(DbConnection dbConnection, Set<TreeElement> treeElementSet) {
        // The synthetic root uses a folder type with id -1 and carries the same connection as the
        // real folders.
        FolderType folderType = new FolderType();
        folderType.setId(-1L);
        FolderEntity rootEntity = new FolderEntity(folderType);
        rootEntity.setDbConnection(dbConnection);
        return convert(dbConnection, treeElementSet, rootEntity);
    }

    private TreeElementEntity convert(DbConnection dbConnection, Set<TreeElement> treeElementSet, TreeElementEntity rootEntity) {

        // The check runs after the root entity has been built, so empty input discards that root
        // and returns null.
        if (treeElementSet == null || treeElementSet.isEmpty()) {
            return null;
        }

        // Keyed by element id; two elements with the same id leave only the one mapped last.
        Map<Long, TreeElementEntity> treeElementMap = new HashMap<>();

        // Map all TreeElements to TreeElementEntities
        treeElementSet.forEach(treeElement -> {
            // The three instanceof checks are independent rather than else-if; an element of none
            // of these types gets no entry and is skipped in the second pass.
            if (treeElement instanceof Folder folder) {
                TreeElementEntity treeElementEntity = map(dbConnection, folder);
                treeElementMap.put(treeElement.getId(), treeElementEntity); // Map the Folder to its Entity
            }
            if (treeElement instanceof Artifact artifact) {
                TreeElementEntity treeElementEntity = map(dbConnection, artifact);
                treeElementMap.put(treeElement.getId(), treeElementEntity); // Map the Artifact to its Entity
            }
            if (treeElement instanceof Sheet sheet) {
                TreeElementEntity treeElementEntity = map(sheet);
                treeElementMap.put(treeElement.getId(), treeElementEntity); // Map the Sheet to its Entity
            }
        });

        // Set the parent of each TreeElementEntity
        treeElementSet.forEach(treeElement -> {
            // A null here means the element was of an unmapped type or its folder mapping returned
            // null, so the element is dropped.
            TreeElementEntity childEntity = treeElementMap.get(treeElement.getId());
            if (childEntity == null) {
                return;
            }
            TreeElementEntity parentTreeElementEntity;
            // Root entities do usually not have a parent
            if (treeElement.getParentId() == null || Objects.equals(rootEntity.getId(), childEntity.getParentId())) {
                parentTreeElementEntity = rootEntity;
            } else {
                // If the parent id is not in the set, this gives null and the child stays
                // unattached. For example, element 5 with parent 9, where 9 is absent, does not
                // appear in the tree.
                parentTreeElementEntity = treeElementMap.get(treeElement.getParentId());
            }

            if (parentTreeElementEntity != null) {
                // Links both directions. addChild does not check for duplicates, so repeated calls
                // would add the same child twice.
                childEntity.setParent(parentTreeElementEntity);
                parentTreeElementEntity.addChild(childEntity);
            }
        });

        // The root is returned even when no element could be attached to it.
        return rootEntity;
    }

    /**
     * Sheets get no connection and no icon id, and they do not depend on the metadata client.
     */
    private TreeElementEntity map(Sheet sheet) {
        de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet sheetEntity =
                new de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet(sheet.getName());
        sheetEntity.setId(sheet.getId());
        sheetEntity.setName(sheet.getName());
        sheetEntity.setSorting(sheet.getSorting());
        sheetEntity.setParentId(sheet.getParentId());
        sheetEntity.setDeleted(sheet.isDeleted());

        return sheetEntity;
    }

    private TreeElementEntity map(DbConnection dbConnection, Artifact artifact) {
        Long artifactTypeId = artifact.getArtifactTypeId();
        // Loads the artifact type map once per artifact. An unknown type id leaves the entity with
        // a null artifact type.
        Map<Long, ArtifactType> folderTypeMap = treeMetadataServiceClient.loadArtifactTypes(dbConnection);
        ArtifactType artifactType = folderTypeMap.get(artifactTypeId);
        ArtifactEntity artifactEntity = new ArtifactEntity();
        artifactEntity.setId(artifact.getId());
        artifactEntity.setName(artifact.getName());
        artifactEntity.setSorting(artifact.getSorting());
        artifactEntity.setArtifactContent(artifact.getArtifactContent());
        artifactEntity.setParentId(artifact.getParentId());
        artifactEntity.setArtifactDesc(artifact.getDescription());
        artifactEntity.setArtifactType(artifactType);
        artifactEntity.setElementType(artifact.getElementType());
        artifactEntity.setIconId(artifact.getIconId());
        artifactEntity.setDeleted(artifact.isDeleted());

        return artifactEntity;
    }

    private TreeElementEntity map(DbConnection dbConnection, Folder folder) {
        Long folderTypeId = folder.getFolderTypeId();
        // An unknown folder type id gives null. The entity is still built, but it then has no type
        // icon and no type name.
        Map<Long, FolderType> folderTypeMap = treeMetadataServiceClient.loadFolderTypes(dbConnection);
        FolderType folderType = folderTypeMap.get(folderTypeId);
        FolderEntity folderEntity = new FolderEntity(folderType);
        folderEntity.setId(folder.getId());
        folderEntity.setSorting(folder.getSorting());
        folderEntity.setName(folder.getName());
        folderEntity.setElementType(folder.getElementType());
        folderEntity.setParentId(folder.getParentId());

        // The icon of the folder entity depends on the icon of the folder type and the custom icon of the folder
        if (folder.getIconId() != null) {
            // If a custom icon is defined, overwrite the icon of the folder type
            folderEntity.setIconId(folder.getIconId());
        } else if (folderType != null) {
            // Otherwise, use the icon of the folder type
            folderEntity.setIconId(folderType.getIconId());
        }

        // Attribute types are loaded only for folders that reference one; other folders skip the
        // metadata call.
        Long folderAttributeTypeId = folder.getFolderAttributeTypeId();
        if (folderAttributeTypeId != null) {
            try {
                Map<Long, FolderAttributeType> folderAttributeTypes = treeMetadataServiceClient.loadFolderAttributeTypes(dbConnection);
                FolderAttributeType folderAttributeType = folderAttributeTypes.get(folderAttributeTypeId);
                folderEntity.setFolderAttributeType(folderAttributeType);
                folderEntity.setFolderAttributeValue(folder.getFolderAttributeValue());
            } catch (Exception ex) {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load folder attribute types", ex);
                // Returning null stores a null entry in the map. The folder is then dropped, and
                // so are its children, because their parent lookup also gives null.
                return null;
            }
        }

        // The folder's connection is set late, so a folder that fails in the attribute step above
        // never gets one.
        folderEntity.setDbConnection(dbConnection);
        // The folder type stores the name of root folders
        if (folderEntity.getParentId() == null && folderType != null) {
            // if folder has no parent, set name from folder type
            folderEntity.setName(folderType.getName());
        }
        // A root folder (no parent id) whose type is known now carries the type's name instead of
        // its own.
        return folderEntity;
    }

}

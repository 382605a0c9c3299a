package de.galvevel.workbench.gui.editor.tree.item.settings;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tree.FolderEntityFactory;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.Openable;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.util.UserInputUtil;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.text.Text;

/**
 * Editor tree item for managing the environments of a domain.
 */
public class EnvironmentsItem extends EditorTreeItem implements Openable {
    /**
     * Kept on the item as well as on the entity. open() checks this copy, not the entity's.
     */
    private final Long domainId;
    private final String domainName;

    /**
     * Creates a new EnvironmentsItem.
     *
     * @param projectDbConnection database connection to the project that this tree item should display
     * @param domainId            domain id whose environments are managed
     * @param domainName          domain name for tab title
     * @param parentItem          the tree item that is the parent of this item
     */
    public EnvironmentsItem(TransDbConnection projectDbConnection, Long domainId, String domainName,
                            EditorTreeItem parentItem) {
        // createEntity is static because no instance state may be used before super returns. It
        // fills in the domain id and name on the entity up front.
        super(createEntity(projectDbConnection, domainId, domainName), Icon.DB, false, parentItem);
        ((EnvironmentsEntity) getValue()).setEnvironmentsItem(this);
        this.domainId = domainId;
        // Normalised to empty like the entity getter. The entity itself still holds the raw value,
        // which may be null.
        this.domainName = domainName != null ? domainName : "";

        ContextMenu contextMenu = new ContextMenu();
        addCopyPathMenuItem(contextMenu);
        setContextMenu(contextMenu);
    }

    private static EnvironmentsEntity createEntity(TransDbConnection projectDbConnection, Long domainId,
                                                   String domainName) {
        EnvironmentsEntity entity = FolderEntityFactory.createEnvironmentsEntity(projectDbConnection);
        entity.setDomainId(domainId);
        entity.setDomainName(domainName);
        return entity;
    }

    /**
     * Updates the cell that is shown to represent this tree item.
     *
     * @param cell the new cell of that this item will be drawn from now on
     * @param text graphical text
     */
    @Override
    public void updateTreeCell(TextFieldTreeCell<TreeElementEntity> cell, Text text) {
        super.updateTreeCell(cell, text);

        // Replaces any earlier click handler of a reused cell, so the double click opens the item
        // the cell currently shows.
        cell.setOnMouseClicked(event -> {
            if (UserInputUtil.isPrimaryDoubleClick(event)) {
                open();
            }
        });
    }

    /**
     * Add an environment settings tab (if authorized).
     */
    @Override
    public void open() {
        // Environments are gated by global admin rights on the transformation database, not by a
        // right on this connection. Either the update or the create right is enough.
        boolean canOpen = authorization.isAuthorized(authorization.dummyForAdminRights,
                                                     Right.ADMIN_TRANSFORMATION_DB_UPDATE) ||
                authorization.isAuthorized(authorization.dummyForAdminRights,
                                           Right.ADMIN_TRANSFORMATION_DB_CREATE);
        // Without a domain id there is nothing to manage, so the call does nothing.
        if (canOpen && domainId != null) {
            editorTabs.addEnvironmentsTab((EnvironmentsEntity) getValue());
        }
    }
}

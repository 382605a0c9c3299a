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
 * This tree item groups the connections of a project; opening it shows the connection settings.
 */
public class ConnectionsItem extends EditorTreeItem implements Openable {
    /**
     * Creates a new ConnectionsItem
     *
     * @param projectDbConnection database connection to the project that this tree item should display
     * @param parentItem          the tree item that is the parent of this item
     */
    public ConnectionsItem(TransDbConnection projectDbConnection, EditorTreeItem parentItem) {
        // The entity is created before this item exists. The back link to this item can therefore
        // only be set once super has returned.
        super(FolderEntityFactory.createConnectionsEntity(projectDbConnection), Icon.DBNETWORK, false, parentItem);
        ((ConnectionsEntity) getValue()).setConnectionsItem(this);

        // The only menu entry is copy-path. The connection settings themselves are reached by
        // double click through open().
        ContextMenu contextMenu = new ContextMenu();
        addCopyPathMenuItem(contextMenu);
        setContextMenu(contextMenu);
    }

    /**
     * Updates the cell that is shown to represent this tree item. This way it is possible to add listeners to its
     * representation to make it interactive.
     *
     * @param cell the new cell of that this item will be drawn from now on
     * @param text graphical text
     */
    @Override
    public void updateTreeCell(TextFieldTreeCell<TreeElementEntity> cell, Text text) {
        super.updateTreeCell(cell, text);

        // Each assigned cell gets a fresh handler that replaces the old one. A reused cell
        // therefore always opens the item it currently shows.
        cell.setOnMouseClicked(event -> {
            if (UserInputUtil.isPrimaryDoubleClick(event)) {
                open();
            }
        });
    }

    /**
     * Add a connection settings tab (if authorized).
     */
    @Override
    public void open() {
        // Without the connections read right this does nothing: no tab opens and no message is
        // shown.
        if (authorization.isAuthorized(transDbConnection, Right.EDITOR_SETTINGS_CONNECTIONS_READ)) {
            editorTabs.addConnectionsSettingsTab(transDbConnection);
        }
    }

    /**
     * Clear references of this item, makes GC easier, this item should then only accessed by its parent
     */
    @Override
    public void clearReferences() {
        // This item holds no references of its own beyond the base class, so only the base cleanup
        // runs.
        super.clearReferences();
    }

}

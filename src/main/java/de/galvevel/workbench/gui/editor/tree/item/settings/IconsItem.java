package de.galvevel.workbench.gui.editor.tree.item.settings;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tree.FolderEntityFactory;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.Openable;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.util.UserInputUtil;
import de.galvevel.workbench.log.LogUtilities;

import java.util.logging.Logger;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.text.Text;

/**
 * Tree item that opens the icon library settings of a domain.
 */
public class IconsItem extends EditorTreeItem implements Openable {
    private static final Logger LOGGER = Logger.getLogger(IconsItem.class.getName());

    /**
     * Creates a new IconsItem
     *
     * @param projectDbConnection database connection to the project that this tree item should display
     * @param parentItem          the tree item that is the parent of this item
     */
    public IconsItem(TransDbConnection projectDbConnection, EditorTreeItem parentItem) {
        super(FolderEntityFactory.createIconsEntity(projectDbConnection), Icon.IMAGE_UPLOAD, false, parentItem);
        // The entity is built before this item exists. Both the back link and the domain instance
        // are filled in only after super returns.
        IconsEntity entity = (IconsEntity) getValue();
        entity.setIconsItem(this);
        // Copied into the entity because the settings tab receives the entity rather than this
        // item.
        entity.setDomainInstance(getDomainInstance());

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

        // Replaces any earlier click handler of a reused cell.
        cell.setOnMouseClicked(event -> {
            if (UserInputUtil.isPrimaryDoubleClick(event)) {
                open();
            }
        });
    }

    /**
     * Add an icons settings tab (if authorized). Gated on domain-scoped icon library capability.
     */
    @Override
    public void open() {
        try {
            // The server capability is checked before the right. A server without LOAD_ICONS
            // support never gets a tab, whatever the user's rights.
            if (transDbConnection.supportsService(ServerCommand.LOAD_ICONS)
                    && authorization.isAuthorized(transDbConnection, Right.EDITOR_SETTINGS_ICONS_READ)) {
                editorTabs.addIconSettingsTab((IconsEntity) getValue());
            }
        } catch (DatasqillException e) {
            // A failed capability probe is logged and shown in a dialog rather than thrown out of
            // the click handler.
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Icon library capability probe", e);
        }

    }

    /**
     * Clear references of this item, makes GC easier, this item should then only accessed by its parent
     */
    @Override
    public void clearReferences() {
        super.clearReferences();
    }
}

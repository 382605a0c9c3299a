package de.galvevel.workbench.gui.editor.tree.item.settings;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;

import java.util.function.Consumer;

/**
 * This class holds the data of a {@link SettingsRootItem}. Some information could have import / exports: for this
 * purpose use the {@link TreeElementEntity} base class of this class.
 */
public class SettingsRootEntity extends TreeElementEntity {
    /** This is the TreeItem that this entity relates to */
    private SettingsRootItem settingsRootItem;

    /**
     * Creates a entity.
     *
     * @param transDbConnection db connection to set
     */
    public SettingsRootEntity(TransDbConnection transDbConnection) {
        // The connection is stored through the base class setter, so this entity keeps no
        // connection field of its own.
        setDbConnection(transDbConnection);
    }

    /**
     * Sets the settings root item that this entity relates to
     *
     * @param settingsRootItem all local settings root.
     */
    public void setSettingsRootItem(SettingsRootItem settingsRootItem) {
        // The SettingsRootItem constructor calls this once its super call returns.
        this.settingsRootItem = settingsRootItem;
    }

    /**
     * Visits all EditorTreeItems that the entity contains. The entity is just the data then, the above graphical
     * representation is the EditorTreeItem which can be visited with this method by passing a consumer to call on each
     * EditorTreeItem
     *
     * @param consumer consumer to accept all elements of the tree
     */
    @Override
    public void visit(Consumer<EditorTreeItem> consumer) {
        // Passes the single related root item on to the consumer.
        consumer.accept(settingsRootItem);
    }
}

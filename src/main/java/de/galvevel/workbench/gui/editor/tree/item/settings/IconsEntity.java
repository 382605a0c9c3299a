package de.galvevel.workbench.gui.editor.tree.item.settings;

import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;

import java.util.function.Consumer;

/**
 * Entity of icons fold item like container of icons.
 */
public class IconsEntity extends TreeElementEntity {
    /** This is the TreeItem that this entity relates to */
    private IconsItem iconsItem;

    /**
     * Filled in by the IconsItem constructor right after the entity is created. It stays unset
     * until then.
     */
    private DomainInstance domainInstance;

    /**
     * Creates a entity.
     * @param transDbConnection db connection to set
     */
    public IconsEntity(TransDbConnection transDbConnection) {
        setDbConnection(transDbConnection);
    }

    /**
     * Sets the icons item that this entity relates to
     * @param iconsItem the icons tree item
     */
    public void setIconsItem(IconsItem iconsItem) {
        // Set once by the IconsItem constructor. Until then, visit skips this entity.
        this.iconsItem = iconsItem;
    }

    public DomainInstance getDomainInstance() {
        return domainInstance;
    }

    public void setDomainInstance(DomainInstance domainInstance) {
        this.domainInstance = domainInstance;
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
        // Guards the window between creating the entity and the item constructor linking itself
        // back.
        if (iconsItem != null) {
            consumer.accept(iconsItem);
        }
    }
}

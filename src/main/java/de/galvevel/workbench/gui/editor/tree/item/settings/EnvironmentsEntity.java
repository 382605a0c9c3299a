package de.galvevel.workbench.gui.editor.tree.item.settings;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;

import java.util.function.Consumer;

/**
 * Entity of an environment fold item.
 */
public class EnvironmentsEntity extends TreeElementEntity {
    /** This is the TreeItem that this entity relates to */
    private EnvironmentsItem environmentsItem;

    /**
     * The domain the environments belong to. It may be null, and EnvironmentsItem then opens no
     * tab.
     */
    private Long domainId;
    private String domainName;

    /**
     * Creates a entity.
     *
     * @param transDbConnection db connection to set
     */
    public EnvironmentsEntity(TransDbConnection transDbConnection) {
        setDbConnection(transDbConnection);
    }

    /**
     * Sets the environments item that this entity relates to
     *
     * @param environmentsItem the environments tree item
     */
    public void setEnvironmentsItem(EnvironmentsItem environmentsItem) {
        this.environmentsItem = environmentsItem;
    }

    public Long getDomainId() {
        return domainId;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }

    public String getDomainName() {
        // Never returns null; a missing name reads as an empty string, so callers need no null
        // check.
        return domainName != null ? domainName : "";
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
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
        // The back link is set only after the item's super constructor returns, so it can still be
        // null here.
        if (environmentsItem != null) {
            consumer.accept(environmentsItem);
        }
    }
}

/*
 * Serves as the base tree node for elements within trans db, holding a name, an optional sort key,
 * a parent id, a child list, an icon id and a deleted flag. Name, sort key and deleted flag are
 * JavaFX properties so that views can bind to them. The id is read and written through the mapped
 * primary key inherited from MappedEntity. getChildren sorts the child list in place on each call,
 * by the sort key, which falls back to the name. visit and getTreeElementType are defaults that do
 * nothing useful and are overridden by subclasses.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.tree;

import de.datasqill.entity.artifact.TreeElementType;
import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.TreeElementInterface;
import de.galvevel.workbench.gui.img.IconService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.ImageView;

/**
 * Represents an element in a tree structure within trans db.
 * This class encapsulates the attributes and behaviors of a tree element,
 * such as its ID, name, type, and parent-child relationships.
 */
public class TreeElementEntity extends MappedEntity<MappedLongPrimaryKey>
        implements TreeElementInterface {

    private static final Logger LOGGER = Logger.getLogger(TreeElementEntity.class.getName());

    // Type of tree element within tree structure.
    private String elementType;
    // Reference to the identifier of the parent element.
    private Long parentId;
    // The name of this element.
    private final StringProperty nameProperty = new SimpleStringProperty("");
    // Sorting helper for tree element name, used if not empty instead of nameProperty value.
    private final StringProperty sortingProperty = new SimpleStringProperty();
    // Child elements of this element.
    private final List<TreeElementEntity> children = new ArrayList<>();
    /**
     * Orders children by getSorting using the natural String ordering. With two or more children,
     * each child needs a non-null sorting value or name, because comparing a null key throws a
     * NullPointerException.
     */
    private final Comparator<TreeElementEntity> comparator;
    // Indicator for deleted state
    private final SimpleBooleanProperty deleted = new SimpleBooleanProperty(false);
    /**
     * Null until set; getIcon passes it unchanged to IconService.
     */
    private Long iconId;

    public TreeElementEntity() {
        // Every constructor chains here so that the comparator is always set.
        comparator = Comparator.comparing(TreeElementEntity::getSorting);
    }

    public TreeElementEntity(String name) {
        this();
        this.nameProperty.set(name);
    }

    public TreeElementEntity(String titleFromTransDb,
                             TransDbConnection transDbConnection) {
        this(titleFromTransDb);
        // Chains through the name constructor, then stores the connection used later for icon
        // loading.
        this.setDbConnection(transDbConnection);
    }

    // ===================================================================================================
    // DB-Entity implementation
    // ===================================================================================================

    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        // Supplies the table mapping with a Long primary key and its generator, which the mapped
        // primary key behind getId and setId depends on.
        return mapTable("FAKE", new MappedLongPrimaryKey("FAKE_ID", MappedPrimaryKey.Generator.SQ_SQTS_OBJ));
    }

    // ===================================================================================================
    // Properties, Setters and Getters
    // ===================================================================================================

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    @Override
    public Long getId() {
        // Reads the id from the mapped primary key rather than from a field of this class.
        return getMappedPK().getId();
    }

    @Override
    public void setId(Long id) {
        this.getMappedPK().setId(id);
    }

    @Override
    public TreeElementType getTreeElementType() {
        // Base entities report no element type; callers must handle null.
        return null;
    }

    @Override
    public void visit(Consumer<EditorTreeItem> visitor) {
        // The default visit only logs and never calls the visitor, so navigation works only for
        // subclasses that override it.
        LOGGER.info("not implemented yet");
    }

    @Override
    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    @Override
    public String getName() {
        return nameProperty.get();
    }

    public StringProperty nameProperty() {
        return nameProperty;
    }

    @Override
    public void setName(String name) {
        this.nameProperty.set(name);
    }

    @Override
    public String getSorting() {
        // An empty or null sort key falls back to the name. For example, sorting "" with name
        // "Alpha" gives "Alpha", while sorting "010" gives "010".
        if (sortingProperty == null || sortingProperty.get() == null || sortingProperty.get().isEmpty()) {
            return nameProperty.get();
        } else {
            return sortingProperty.get();
        }
    }

    public StringProperty sortingProperty() {
        return sortingProperty;
    }

    @Override
    public void setSorting(String sorting) {
        this.sortingProperty.set(sorting);
    }

    public List<TreeElementEntity> getChildren() {
        // Sorts the backing list in place and returns it, not a copy, so callers see and change
        // the live list. List.sort is stable, so children with equal keys keep the order in which
        // they were added.
        this.children.sort(this.comparator);
        return children;
    }

    public void addChild(TreeElementEntity child) {
        // Only appends; it neither sets the child's parent nor checks for duplicates, and the
        // converter calls setParent separately.
        this.children.add(child);
    }

    public Long getIconId() {
        return iconId;
    }

    public void setIconId(Long iconId) {
        this.iconId = iconId;
    }

    public ImageView getIcon() {
        // Uses the entity's own icon id and connection, so an entity without a connection passes
        // null for it.
        return IconService.getIconAsImageView(getIconId(), getDbConnection(), 16);
    }

    public void setDeleted(boolean deleted) {
        this.deleted.set(deleted);
    }

    public boolean isDeleted() {
        return deleted.get();
    }

    public SimpleBooleanProperty deletedProperty() {
        return deleted;
    }

    // ===================================================================================================
    // Override methods from Entity
    // ===================================================================================================

    @Override
    public String toString() {
        // Shows the name followed by the id in brackets, for example "Orders [42]"; an unset id
        // appears as "null".
        return nameProperty.getValue() + " [" + getId() + "]";
    }


}

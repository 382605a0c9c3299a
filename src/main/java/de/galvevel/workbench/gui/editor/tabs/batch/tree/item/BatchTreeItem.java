/*
 * Base class for the lazily loaded items of both batch trees, where each item is its own TreeItem
 * value and is drawn by updateTreeCell. Expanding an expandable item runs the subclass's doLoad
 * through startLoading and then marks the children loaded, and until then isLeaf reports false.
 * The constructors that take a tree holder link the optional check box to that holder's selected
 * objects: checking adds a new BatchDependency or BatchElement, and clearing removes the matching
 * entries. The icon, check box and label are composed into one HBox that is reused for every cell
 * showing the item.
 */
package de.galvevel.workbench.gui.editor.tabs.batch.tree.item;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.gui.controls.spacer.HFixedSpace;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.dependency.BatchDependency;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.element.BatchElement;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.BatchDependenciesTreeHolder;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.BatchElementsTreeHolder;
import de.galvevel.workbench.gui.util.UserInputUtil;
import de.galvevel.workbench.log.LogUtilities;

import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

/**
 * A specific implementation for a tree item, using itself as its value.
 *
 */
public abstract class BatchTreeItem extends TreeItem<BatchTreeItem> implements Comparable<BatchTreeItem> {

  private static final Logger LOGGER =
      Logger.getLogger(BatchTreeItem.class.getName());

  /**
   * May be null for root items; its id is appended to the title and used to match selected
   * objects.
   */
  private MappedEntity<MappedLongPrimaryKey> entity;

  private StringProperty titleProperty;

  private Node graphic;

  private Text textLabel;

  private boolean showCheckbox;

  /**
   * Created for every item but placed in the cell only when showCheckbox is set.
   */
  private BatchItemCheckBox checkBox;

  private HBox cellContent;

  /**
   * Set when the children of this item are loaded.
   */
  protected boolean childrenLoaded;

  /**
   * Constructor using a default title.
   * @param entity may be null for root elements
   * @param graphic icon
   * @param expandable not a leaf
   * @param treeHolder
   * @param showCheckbox
   */
  public BatchTreeItem(MappedEntity<MappedLongPrimaryKey> entity, Node graphic,
      boolean expandable, BatchElementsTreeHolder treeHolder, boolean showCheckbox) {
    this(entity, "untitled", graphic, expandable, treeHolder, showCheckbox);
  }

  public BatchTreeItem(MappedEntity<MappedLongPrimaryKey> entity, String title, Node graphic,
      boolean expandable, BatchElementsTreeHolder treeHolder, boolean showCheckbox) {
    this(entity, new SimpleStringProperty(title), graphic, expandable, treeHolder, showCheckbox);
  }

  public BatchTreeItem(MappedEntity<MappedLongPrimaryKey> entity, String title, Node graphic,
      boolean expandable, BatchDependenciesTreeHolder treeHolder, boolean showCheckbox) {
    this(entity, new SimpleStringProperty(title), graphic, expandable, treeHolder, showCheckbox);
  }

  public BatchTreeItem(MappedEntity<MappedLongPrimaryKey> entity,
      StringProperty titleProperty, Node graphic, boolean expandable,
      BatchDependenciesTreeHolder treeHolder, boolean showCheckbox) {
    this(entity, titleProperty, graphic, expandable, showCheckbox);
    if (!showCheckbox) {
      return;
    }
    // Init check box from the objects already selected in the tree holder.
    boolean selected = entity != null && treeHolder.getSelectedObjects().stream()
        .anyMatch(selObj -> BatchToBatchDependency.areCorresponding(entity, selObj));
    // The box starts checked when any selected BatchDependency has this entity's id as its prior
    // batch id, and starts cleared for a null entity.
    checkBox.setSelected(selected);
    treeHolder.getBatchContentCTL().registerInput(checkBox, false);
    // The handler ignores changes made through setSelectedSilently. Checking casts the entity to
    // Batch, so an item with a check box in this tree must hold a batch; it then adds a dependency
    // of the holder's batch on it with "S" for all four action settings. Clearing removes every
    // entry that matches, not just one.
    checkBox.setOnAction(event -> {
      if (checkBox.isSuppressAction()) {
        return;
      }
      if (checkBox.isSelected()) {
        BatchDependency batchDependency = BatchToBatchDependency.createBatchDependency(
            (Batch) entity,
            treeHolder.getBatch(), "S", "S", "S", "S");
        treeHolder.getSelectedObjects().add(batchDependency);
      } else {
        treeHolder.getSelectedObjects()
            .removeIf(selObj -> BatchToBatchDependency.areCorresponding(entity, selObj));
      }
    });
  }

  public BatchTreeItem(MappedEntity<MappedLongPrimaryKey> entity,
      StringProperty titleProperty, Node graphic, boolean expandable,
      BatchElementsTreeHolder treeHolder, boolean showCheckbox) {
    this(entity, titleProperty, graphic, expandable, showCheckbox);
    if (!showCheckbox) {
      return;
    }
    // Init check box from the objects already selected in the tree holder.
    boolean selected = entity != null && treeHolder.getSelectedObjects().stream()
        .anyMatch(selObj -> EntityToBatchElement.areCorresponding(entity, selObj));
    // As in the dependencies variant, the initial state is whether any selected object corresponds
    // to this entity.
    checkBox.setSelected(selected);
    treeHolder.getBaseCTL().registerInput(checkBox, false);
    // Checking adds a BatchElement built from the entity and the holder's batch with "N", and
    // clearing removes every corresponding element.
    checkBox.setOnAction(event -> {
      if (checkBox.isSuppressAction()) {
        return;
      }
      if (checkBox.isSelected()) {
        BatchElement batchElement = EntityToBatchElement.createBatchElement(entity,
            treeHolder.getBatch(), "N");
        treeHolder.getSelectedObjects().add(batchElement);
      } else {
        treeHolder.getSelectedObjects()
            .removeIf(selObj -> EntityToBatchElement.areCorresponding(entity, selObj));
      }
    });
  }

  /**
   * Most important constructor.
   *
   * @param entity        may be null for root elements
   * @param titleProperty
   * @param graphic       icon
   * @param expandable    not a leaf
   * @param showCheckbox
   */
  public BatchTreeItem(MappedEntity<MappedLongPrimaryKey> entity,
      StringProperty titleProperty, Node graphic, boolean expandable, boolean showCheckbox) {
    this.entity = entity;
    this.graphic = graphic;
    this.showCheckbox = showCheckbox;
    // Because each item is its own value, a cell that receives the value can call updateTreeCell
    // on it directly.
    setValue(this);
    this.titleProperty = titleProperty;
    // The title property is read only once here, so later changes to the property do not update
    // the displayed text.
    initTextLabel();
    checkBox = new BatchItemCheckBox();
    checkBox.setScaleX(0.8);
    checkBox.setScaleY(0.8);
    // Only expandable items load, and only when they become expanded; collapsing triggers nothing.
    if (expandable) {
      expandedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
        if (newValue) {
          startLoading();
        }
      });
    }
  }

  public BatchTreeItem() {
  }

  public BatchTreeItem(MappedEntity<MappedLongPrimaryKey> entity, String title,
      boolean expandable, boolean showCheckbox) {
    this(entity, new SimpleStringProperty(title), null, expandable, showCheckbox);
  }

  public void startLoading() {
    try {
      // Load failures are logged and shown in a dialog here rather than passed to the expand
      // listener, and childrenLoaded stays unchanged when doLoad throws.
      load();
    } catch (Exception e) {
      LogUtilities.logSevereExceptionAndShowDialog(
          LOGGER,
          "Load batch tree item", e);
    }
  }

  public void load() throws Exception {
    doLoad();
    // This is set as soon as doLoad returns, even when doLoad only schedules the creation of the
    // children with Platform.runLater.
    childrenLoaded = true;
  }

  protected abstract void doLoad() throws Exception;

  @Override
  public boolean isLeaf() {
    // Before loading, every item counts as a non-leaf so that an expand arrow is shown; afterwards
    // TreeItem decides from the actual children.
    if (childrenLoaded) {
      return super.isLeaf();
    }
    return false;
  }

  public StringProperty titleProperty() {
    return titleProperty;
  }

  public void initTextLabel() {
    String text = titleProperty.getValue();
    try {
      long id;
      // An id of Long.MIN_VALUE adds no suffix. Otherwise a title "Export" with id 42 becomes
      // "Export [42]".
      if (entity != null && (id = entity.getMappedPK().getId()) != Long.MIN_VALUE) {
        text += " [" + id + "]";
      }
    } catch (Exception e) {
      LogUtilities.logSevereExceptionAndShowDialog(
          LOGGER,
          "Compute tree item title", e);
    }
    textLabel = new Text(text);
    textLabel.setOnMouseClicked(event -> {
      // A primary double click on the label toggles expansion, which for a collapsed expandable
      // item starts loading.
      if (UserInputUtil.isPrimaryDoubleClick((MouseEvent) event)) {
        // toggle expansion of the tree item on double click
        setExpanded(!isExpanded());
      }
    });
  }

  public void updateTreeCell(Labeled treeCell) {
    // Reuse the same content node (checkbox + icon + label) across cell recycling.
    ensureCellContent();
    treeCell.setText(null);
    // A JavaFX node has only one parent, so handing the same HBox to another cell takes it away
    // from the previous one.
    treeCell.setGraphic(cellContent);
  }

  private void ensureCellContent() {
    if (cellContent != null) {
      return;
    }
    cellContent = new HBox();
    rebuildCellContentChildren();
  }

  private void rebuildCellContentChildren() {
    if (cellContent == null) {
      return;
    }
    // Clearing first lets setIcon call this again without duplicating nodes. The spacers are
    // created anew each time because a node cannot sit in two places.
    cellContent.getChildren().clear();
    HFixedSpace hSpace = new HFixedSpace(10.0);
    HFixedSpace hSpace2 = new HFixedSpace(5.0);
    // The order is icon, 10 px gap, check box, 5 px gap, label; without a check box, only the 5 px
    // gap follows the icon.
    if (showCheckbox) {
      if (graphic != null) {
        cellContent.getChildren().addAll(graphic, hSpace, checkBox, hSpace2, textLabel);
      } else {
        cellContent.getChildren().addAll(checkBox, hSpace2, textLabel);
      }
    } else {
      if (graphic != null) {
        cellContent.getChildren().addAll(graphic, hSpace2, textLabel);
      } else if (textLabel != null) {
        cellContent.getChildren().add(textLabel);
      }
    }
  }

  public void setIcon(Node graphic) {
    this.graphic = graphic;
    // Before the first cell update cellContent is null, so the new icon is only stored and is used
    // when the content is first built.
    rebuildCellContentChildren();
  }

  @Override
  public String toString() {
    // The visible text comes from the label node, so anything that renders the value through
    // toString shows nothing.
    return "";
  }

  public MappedEntity<MappedLongPrimaryKey> getEntity() {
    return entity;
  }

  public void setEntity(MappedEntity<MappedLongPrimaryKey> entity) {
    this.entity = entity;
  }

  public BatchItemCheckBox getCheckBox() {
    return checkBox;
  }

  public Text getTextLabel() {
    return textLabel;
  }

  public String getLabel() {
    // Includes any id suffix; an item made with the no-argument constructor has no label and
    // yields an empty string.
    return textLabel != null ? textLabel.getText() : "";
  }

  /**
   * Returns the parent item; to be overridden by subclasses.
   * @return null for default.
   * @throws Exception
   */
  public BatchTreeItem getParentItem() throws Exception {
    return null;
  }

  /**
   * For sorting.
   */
  @Override
  public int compareTo(BatchTreeItem o) {
    // Labels are compared case-insensitively with the id suffix included, so "alpha [3]" sorts
    // before "Beta [1]" because 'a' comes before 'b'.
    return getLabel().toLowerCase().compareTo(o.getLabel().toLowerCase());
  }
}

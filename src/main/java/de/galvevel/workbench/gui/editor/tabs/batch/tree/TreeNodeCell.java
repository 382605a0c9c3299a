package de.galvevel.workbench.gui.editor.tabs.batch.tree;

import de.galvevel.workbench.gui.editor.tabs.batch.tree.item.BatchTreeItem;
import de.galvevel.workbench.gui.util.UserInputUtil;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.TreeCell;
import javafx.scene.input.MouseEvent;

/**
 * Control for a single row (or node) within a tree.
 */
public class TreeNodeCell extends TreeCell<BatchTreeItem> {
    /**
     * No editable binding here, so the cell keeps its default editable state.
     */
    public TreeNodeCell() {
        // cell to display data only, without own event handling
    }
    
    public TreeNodeCell(BooleanProperty editableProperty) {
        this.editableProperty().bind(editableProperty);
        // swallow primary double clicks
        addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            if (UserInputUtil.isPrimaryDoubleClick(event)) {
                event.consume();
            }
        });
    }
    
    @Override
    protected void updateItem(BatchTreeItem treeItem, boolean empty) {
        super.updateItem(treeItem, empty);
        // The text is cleared on every update so a reused cell shows no stale text; the item
        // renders itself through updateTreeCell.
        setText(null);
        if (treeItem == null || empty) {
            setGraphic(null);
        } else {
            treeItem.updateTreeCell(this);
        }
    }
}

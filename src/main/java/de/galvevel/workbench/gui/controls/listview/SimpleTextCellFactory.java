package de.galvevel.workbench.gui.controls.listview;

import de.galvevel.workbench.gui.controls.BeautyToolTip;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

/**
 * Cell factory for list views of {@link SimpleListViewText} items: the cell shows the item's list view text, its
 * tooltip text (if any) and, on non-empty cells, the context menu set on the factory.
 *
 * @param <T> the item type
 */
public class SimpleTextCellFactory<T extends SimpleListViewText> implements Callback<ListView<T>, ListCell<T>> {

    private ContextMenu contextMenu;

    /**
     * @param contextMenu the context menu shown on non-empty cells
     */
    public void setContextMenu(ContextMenu contextMenu) {
        this.contextMenu = contextMenu;
    }

    @Override
    public ListCell<T> call(ListView<T> listView) {
        return new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setTooltip(null);
                    setContextMenu(null);
                } else {
                    setText(item.getListViewText());
                    String toolTipText = item.getListViewToolTipText();
                    setTooltip(toolTipText == null || toolTipText.isBlank() ? null : new BeautyToolTip(toolTipText));
                    setContextMenu(SimpleTextCellFactory.this.contextMenu);
                }
            }
        };
    }
}

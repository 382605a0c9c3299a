package de.galvevel.workbench.gui.controls.combobox;

import javafx.collections.ObservableList;

import org.controlsfx.control.SearchableComboBox;

/**
 * A combo box whose popup has a search field that filters the items.
 *
 * @param <T> the item type
 */
public class FilterComboBox<T> extends SearchableComboBox<T> {

    /**
     * Creates an empty combo box.
     */
    public FilterComboBox() {
        super();
    }

    /**
     * Creates a combo box with the given items.
     *
     * @param items the items
     */
    public FilterComboBox(ObservableList<T> items) {
        super(items);
    }
}

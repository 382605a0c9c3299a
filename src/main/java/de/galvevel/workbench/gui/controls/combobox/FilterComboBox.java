package de.galvevel.workbench.gui.controls.combobox;

import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;

import org.controlsfx.control.SearchableComboBox;

/**
 * A combo box whose popup has a search field that filters the items. A pick goes straight from the old value to
 * the new one: the null that the filtered list of the popup holds while it is filtered or replaced is not passed on.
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

    @Override
    @SuppressWarnings("unchecked")
    protected Skin<?> createDefaultSkin() {
        Skin<?> skin = super.createDefaultSkin();
        // the skin's combo box of the filtered items, bound both ways to this value (decorations may come before it)
        ComboBox<T> filtered = (ComboBox<T>) ((SkinBase<?>) skin).getChildren().stream().filter(ComboBox.class::isInstance)
                .findFirst().orElseThrow();
        filtered.valueProperty().unbindBidirectional(valueProperty());
        filtered.valueProperty().addListener((_, _, value) -> {
            if (value != null) {
                setValue(value);
            }
        });
        filtered.itemsProperty().addListener((_, _, _) -> filtered.setValue(getValue()));
        valueProperty().addListener((_, _, value) -> filtered.setValue(value));
        return skin;
    }
}

/*
 * Builds table cell factories that edit a short-code column with a combo box. Each non-empty cell
 * lists only the codes from the given map, ordered by BatchConfig's short code order. It shows the
 * map's descriptions instead of the raw codes and writes each chosen code straight into the row's
 * StringProperty. An optional binding disables every combo box at once.
 */
package de.galvevel.workbench.gui.editor.tabs.batch;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.gui.controls.combobox.FilterComboBox;

import java.util.Map;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.StringProperty;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;
import javafx.util.StringConverter;

/**
 * Utility for Batch tables.
 */
public class BatchContentTableUtil {
    
    /**
     * Creates a combobox cell factory for a {@code Map<String, String>} of short codes to descriptions.
     */
    public static <T extends MappedEntity<? extends MappedPrimaryKey>> Callback<TableColumn<T, StringProperty>, TableCell<T, StringProperty>> getColumnActionMapComboBoxCellFactory(
            Map<String, String> actions, BooleanBinding disabledBinding) {
        // Each cell builds a fresh combo box on every non-empty update, so a reused cell never
        // shows the combo box of its previous item.
        return (TableColumn<T, StringProperty> param) -> new TableCell<>() {
            
            @Override
            public void updateItem(StringProperty entityProperty, boolean empty) {
                super.updateItem(entityProperty, empty);
                
                if ((entityProperty != null) && !empty) {
                    FilterComboBox<String> comboBox = new FilterComboBox<>();
                    
                    // With the IF_MISSING_ACTIONS map, S and then K are added; a code that is in
                    // the map but absent from the order list never appears.
                    for (String code : BatchConfig.getShortCodeOrder()) {
                        if (actions.containsKey(code)) {
                            comboBox.getItems().add(code);
                        }
                    }
                    
                    comboBox.setConverter(new StringConverter<>() {
                        @Override
                        public String toString(String dbValue) {
                            if (dbValue == null) {
                                return null;
                            }
                            // Codes missing from the map show as themselves, e.g. X stays X.
                            return actions.getOrDefault(dbValue, dbValue);
                        }
                        
                        @Override
                        public String fromString(String string) {
                            return null;
                        }
                    });
                    
                    // Ensure the list cells show descriptions
                    comboBox.setCellFactory(listView -> new ListCell<>() {
                        @Override
                        protected void updateItem(String dbValue, boolean emptyItem) {
                            super.updateItem(dbValue, emptyItem);
                            setText(emptyItem || (dbValue == null) ? null : actions.getOrDefault(dbValue, dbValue));
                        }
                    });
                    
                    // Ensure the selected item (button cell) shows description
                    comboBox.setButtonCell(new ListCell<>() {
                        @Override
                        protected void updateItem(String dbValue, boolean emptyItem) {
                            super.updateItem(dbValue, emptyItem);
                            setText(emptyItem || (dbValue == null) ? null : actions.getOrDefault(dbValue, dbValue));
                        }
                    });
                    
                    // Null selections are ignored, so the stored code is never cleared through the
                    // combo box. The listener is added before the initial sync below, so that sync
                    // writes the current code back to the same property.
                    comboBox.valueProperty().addListener((el_obs, el_oldValue, el_newValue) -> {
                        if (el_newValue != null) {
                            entityProperty.setValue(el_newValue);
                        }
                    });
                    
                    // Sync initial value
                    String current = entityProperty.getValue();
                    // Known codes go through the selection model; a null or unknown code such as X
                    // is set as the value directly, so the button cell still shows X.
                    if ((current != null) && actions.containsKey(current)) {
                        comboBox.getSelectionModel().select(current);
                    } else {
                        comboBox.setValue(current);
                    }
                    
                    // Without a binding the combo box stays enabled.
                    if (disabledBinding != null) {
                        comboBox.disableProperty().bind(disabledBinding);
                    }
                    setGraphic(comboBox);
                } else {
                    // Empty or null rows clear both text and graphic, since cells are reused for
                    // other rows.
                    setText(null);
                    setGraphic(null);
                }
                
            }
        };
    }
}

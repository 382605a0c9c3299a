package de.galvevel.workbench.gui.controls.combobox;

import de.galvevel.workbench.gui.editor.model.entity.configdb.configglobal.ConfigData;

import java.util.List;
import java.util.logging.Logger;

import javafx.beans.property.StringProperty;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;
import javafx.util.StringConverter;

public class ConfigDataComboBox extends FilterComboBox<ConfigData> {

    private static final Logger LOGGER = Logger.getLogger(ConfigDataComboBox.class.getName());
    boolean hasNonDisabledItems = false;

    /**
     * Create an empty combo box.
     */
    public ConfigDataComboBox() {
    }

    /**
     * Create and initialize a combo box for config data.
     * <code>configDatas</code> are filled into a list view. The selection in the list view is connected with
     * <code>entityProperty</code>. When an item is selected in the list view, the text value of the <code>entityProperty</code>
     * is set to database value of the config data item. When the combo box is initialized, the value of <code>entityProperty</code>
     * is compared against the database values of the given config data items in <code>configDatas</code>.
     *
     * @param configDatas    list of config data items
     * @param entityProperty text entity property
     */
    public ConfigDataComboBox(List<ConfigData> configDatas, StringProperty entityProperty) {
        this(configDatas, entityProperty, null);
    }

    /**
     * Create and initialize a combo box for config data.
     * <code>configDatas</code> are filled into a list view. The selection in the list view is connected with
     * <code>entityProperty</code>. When an item is selected in the list view, the text value of the <code>entityProperty</code>
     * is set to database value of the config data item. When the combo box is initialized, the value of <code>entityProperty</code>
     * is compared against the database values of the given config data items in <code>configDatas</code>.
     * The items of the config data list with matching list of <code>disabledConfigDbValues</code> will be rendered disabled.
     *
     * @param configDatas     list of config data items
     * @param entityProperty  text entity property
     * @param disabledConfigDbValues if not null, the config data items with matching these config db values are rendered disabled
     */
    public ConfigDataComboBox(List<ConfigData> configDatas, StringProperty entityProperty, List<String> disabledConfigDbValues) {
        initConfigDataComboBox(configDatas, entityProperty, disabledConfigDbValues);
    }

    /**
     * Initialize the combo box to make config data selectable.
     * <code>configDatas</code> are filled into a list view. The selection in the list view is connected with
     * <code>entityProperty</code>. When an item is selected in the list view, the text value of the <code>entityProperty</code>
     * is set to database value of the config data item. When the combo box is initialized, the value of <code>entityProperty</code>
     * is compared against the database values of the given config data items in <code>configDatas</code>.
     *
     * @param configDatas    list of config data items
     * @param entityProperty text entity property
     */
    public void initConfigDataComboBox(List<ConfigData> configDatas, StringProperty entityProperty) {
        initConfigDataComboBox(configDatas, entityProperty, null);
    }

    /**
     * Initialize the combo box to make config data selectable.
     * <code>configDatas</code> are filled into a list view. The selection in the list view is connected with
     * <code>entityProperty</code>. When an item is selected in the list view, the text value of the <code>entityProperty</code>
     * is set to database value of the config data item. When the combo box is initialized, the value of <code>entityProperty</code>
     * is compared against the database values of the given config data items in <code>configDatas</code>.
     * The items of the config data list with matching list of <code>disabledConfigDbValues</code> will be rendered disabled.
     *
     * @param configDatas    list of config data items
     * @param entityProperty text entity property
     * @param disabledConfigDbValues if not null, the config data items with matching these config db values are rendered disabled
     */
    public void initConfigDataComboBox(List<ConfigData> configDatas, StringProperty entityProperty, List<String> disabledConfigDbValues) {
        getItems().addAll(configDatas);

        // let each ListCell contain (and be rendered as) the ConfigData item value
        setCellFactory(new Callback<ListView<ConfigData>, ListCell<ConfigData>>() {
            @Override
            public ListCell<ConfigData> call(final ListView<ConfigData> param) {
                return new ListCell<ConfigData>() {
                    @Override
                    protected void updateItem(ConfigData item, boolean empty) {
                        super.updateItem(item, empty);

                        if (item != null) {
                            setText(item.getConfigValue());
                            boolean disabled = disabledConfigDbValues != null && disabledConfigDbValues.stream().anyMatch(dcd -> dcd.equals(item.getDbValue()));
                            // a reused cell takes the state of its new item
                            setDisable(disabled);
                            setStyle(disabled ? "-fx-text-fill: silver;" : null);
                        } else {
                            setText(null);
                        }
                    }
                };
            }
        });
        setConverter(new StringConverter<ConfigData>() {
            @Override
            public String toString(ConfigData object) {
                if (object != null) {
                    return object.getConfigValue();
                } else {
                    return null;
                }
            }

            @Override
            public ConfigData fromString(String string) {
                return null;
            }
        });

        // connect list view selection with entityProperty:
        valueProperty().addListener((observable, oldValue, newValue) -> {
            String dbValue = newValue == null ? null : newValue.getDbValue();
            LOGGER.config("set value to " + dbValue);
            entityProperty.setValue(dbValue);
        });

        // select the object in the list, that is represented by the value of entityProperty:
        makeSelection(entityProperty, disabledConfigDbValues);

        getStyleClass().add("config-data-combo-box");
    }

    /**
     * Select the list item whose value matches the value of entityProperty.
     * If there is no such item, or entityProperty is null, the first item not contained in disabledConfigDbValues
     * is selected (only if disabledConfigDbValues is given and such an item exists).
     *
     * @param entityProperty             value of an entity
     * @param disabledConfigDbValues     list of values that are considered as disabled
     */
    private void makeSelection(StringProperty entityProperty, List<String> disabledConfigDbValues) {
        // assume entityProperty could not be found:
        boolean foundEntityProperty = false;

        if (entityProperty != null) {
            // lookup if the value of entityProperty exists in ListItems and select it
            for (ConfigData configData : getItems()) {
                if (configData != null && configData.getDbValue().equals(entityProperty.getValue())) {
                    getSelectionModel().select(configData);
                    // flag that entityProperty could be found:
                    foundEntityProperty = true;
                    break;
                }
            }
        }
        // if string value could not be found, select the first one not in the given disabled list
        if (!foundEntityProperty) {
            for (ConfigData configData : getItems()) {
                if (disabledConfigDbValues != null && disabledConfigDbValues.contains(configData.getDbValue()) == false) {
                    getSelectionModel().select(configData);
                    hasNonDisabledItems = true;
                    break;
                }
            }

        }
    }

    public boolean hasNonDisabledItems() {
        return hasNonDisabledItems;
    }
}

/*
 * Combo box listing the java.util.logging levels from LoggerItem, which can be selected and read
 * back by level name.
 */
package de.galvevel.workbench.gui.controls.combobox;

import javafx.collections.FXCollections;

public class LogLevelComboBox extends FilterComboBox<ComboBoxItem> {

    public LogLevelComboBox(String loglevel) {
        super(FXCollections.observableArrayList(LoggerItem.getAllLoggerItems()));
        //Selektiere Standard log level
        if (loglevel == null || loglevel.equals("")) {
            // Null or empty input selects the first item, which is SEVERE in the LoggerItem list.
            getSelectionModel().selectFirst();
        } else {
            selectIndexByString(loglevel);
        }
    }

    public LogLevelComboBox() {
        this(null);
    }

    public void selectLogLevel(String loglevel) {
        selectIndexByString(loglevel);
    }

    /**
     * Liefert das ausgewählte Log-Level
     * @return das Log-Level
     */
    public String getLogLevel() {
        return ((ComboBoxItem) getSelectionModel().getSelectedItem()).getModelProperty();
    }

    /**
     * Selektiere Index über String
     *
     * @param loglevel String Loglevel
     */
    public void selectIndexByString(String loglevel) {
        for (ComboBoxItem ele : this.getItems()) {
            // matches needs the whole name to match loglevel as a regular expression, so "INFO"
            // selects INFO, while "info" or "INF" match nothing and leave the selection unchanged.
            if (ele.getModelProperty().matches(loglevel)) {
                this.setValue(ele);
                break;
            }
        }
    }

}

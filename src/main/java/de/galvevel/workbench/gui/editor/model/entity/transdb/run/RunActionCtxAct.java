/*
 * Maps rows of VW_SQTS_GUI_ACTION_QUEUE_ACT, keyed by SQTS_QUEUE_ID with the SQ_SQTS_RUN
 * generator. Each row holds a GUI action name and hint plus CONF_ columns for call, enabled flag,
 * sort key and icon. Every column is a field created in mapTable, with getter, setter, JavaFX
 * property and column-name accessors. isConfigIsEnabled turns the enabled flag into a boolean, and
 * toString shows the action name.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.run;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.LongProperty;
import javafx.beans.property.StringProperty;

public class RunActionCtxAct extends MappedEntity<MappedLongPrimaryKey> {

    // Attributes
    private MappedStringProperty guiAction;
    /**
     * GUI_HINT, stored next to the action name it belongs to.
     */
    private MappedStringProperty guiHint;
    private MappedStringProperty configCall;
    /**
     * Kept as a string; isConfigIsEnabled reads it as a flag.
     */
    private MappedStringProperty configIsEnabled;
    /**
     * CONF_SORT is a long here, while DynamicData.getConfSort casts a column of the same name to a
     * string property.
     */
    private MappedLongProperty configSort;
    /**
     * CONF_ICON is the same column name that DynamicData.getConfigIcon looks up.
     */
    private MappedStringProperty configIcon;

    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        // Columns are mapped explicitly here, unlike RunAction, which reads its view's columns by
        // name.
        return MappedEntity.mapTable("VW_SQTS_GUI_ACTION_QUEUE_ACT",
                                     new MappedLongPrimaryKey("SQTS_QUEUE_ID", MappedPrimaryKey.Generator.SQ_SQTS_RUN))
                           .mapColumn(guiAction = new MappedStringProperty("GUI_ACTION"))
                           .mapColumn(guiHint = new MappedStringProperty("GUI_HINT"))
                           .mapColumn(configCall = new MappedStringProperty("CONF_CALL"))
                           .mapColumn(configIsEnabled = new MappedStringProperty("CONF_IS_ENABLED"))
                           .mapColumn(configSort = new MappedLongProperty("CONF_SORT"))
                           .mapColumn(configIcon = new MappedStringProperty("CONF_ICON"));
    }

    // Getters / Setters
    public String getGuiAction() {
        return guiAction.getValue();
    }

    public void setGuiAction(String guiAction) {
        this.guiAction.setValue(guiAction);
    }

    public StringProperty guiActionProperty() {
        return guiAction.valueProperty();
    }

    public String getGuiActionColumnName() {
        // Returns GUI_ACTION, as registered in mapTable.
        return guiAction.getColumnName();
    }

    public String getGuiHint() {
        return guiHint.getValue();
    }

    public void setGuiHint(String guiHint) {
        this.guiHint.setValue(guiHint);
    }

    public StringProperty guiHintProperty() {
        return guiHint.valueProperty();
    }

    public String getGuiHintColumnName() {
        return guiHint.getColumnName();
    }

    public String getConfigCall() {
        return configCall.getValue();
    }

    public void setConfigCall(String configCall) {
        this.configCall.setValue(configCall);
    }

    public StringProperty configCallProperty() {
        return configCall.valueProperty();
    }

    public String getConfigCallColumnName() {
        // Returns CONF_CALL.
        return configCall.getColumnName();
    }

    public String getConfigIsEnabled() {
        return configIsEnabled.getValue();
    }

    public void setConfigIsEnabled(String configIsEnabled) {
        this.configIsEnabled.setValue(configIsEnabled);
    }

    public StringProperty configIsEnabledProperty() {
        return configIsEnabled.valueProperty();
    }

    public String getConfigIsEnabledColumnName() {
        return configIsEnabled.getColumnName();
    }

    public boolean isConfigIsEnabled() {
        // Only the exact, case-sensitive string Y gives true; y or Yes give false, unlike
        // RunAction.isCurrent, which ignores case.
        if (this.getConfigIsEnabled()
                .equals("Y")) {
            return true;
        }
        return false;
    }

    public long getConfigSort() {
        return configSort.getValue();
    }

    public void setConfigSort(long configSort) {
        this.configSort.setValue(configSort);
    }

    public LongProperty configSortProperty() {
        return configSort.valueProperty();
    }

    public String getConfigSortColumnName() {
        // Returns CONF_SORT.
        return configSort.getColumnName();
    }

    public String getConfigIcon() {
        return configIcon.getValue();
    }

    public void setConfigIcon(String configIcon) {
        this.configIcon.setValue(configIcon);
    }

    public StringProperty configIconProperty() {
        return configIcon.valueProperty();
    }

    public String getConfigIconColumnName() {
        // Returns CONF_ICON.
        return configIcon.getColumnName();
    }

    // Overrides
    @Override
    public String toString() {
        // Returns the GUI_ACTION value, so any display that relies on toString shows the action
        // name.
        return this.guiAction.getValue();
    }
}

/*
 * Entity over view VW_SQTS_GUI_MONITOR_ACTIONS, ordered by CONF_SORT and keyed by a NO_PK column
 * marked NOT_GENERATED. mapTable maps no columns of its own. Instead, each getter finds a column
 * by name through getValueOfColumn and casts its value, for example SQTS_QUEUE_ID to Long and
 * IS_CURRENT to a String compared with Y.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.run;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedProperty;

import java.util.Optional;

import javafx.beans.property.Property;

public class RunAction extends DynamicData {

    // Overrides
    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        return MappedEntity.mapTable("VW_SQTS_GUI_MONITOR_ACTIONS",
                                     new MappedLongPrimaryKey("NO_PK", MappedPrimaryKey.Generator.NOT_GENERATED))
                           .orderBy(DynamicData.CONF_SORT);
    }

    // Getters / Setters
    public Long getQueueId() {
        return (Long) getValueOfColumn("SQTS_QUEUE_ID");
    }

    public Boolean isCurrent() {
        String isCurrentString = (String) getValueOfColumn("IS_CURRENT");
        // Any casing of Y counts as current; any other string gives false.
        return isCurrentString.equalsIgnoreCase("Y");
    }

    public String getActionName() {
        return (String) getValueOfColumn("ACTION_NAME");
    }

    public Long getActionId() {
        return (Long) getValueOfColumn("SQTS_ACTION_ID");
    }

    private Object getValueOfColumn(final String columnName) {
        // Column names are compared ignoring case, and the first match is taken.
        Optional<MappedProperty<?, ?, ? extends Property<?>>> findFirst =
            this.getMappedPropertiesStream()
                .filter(mp -> mp.getColumnName()
                                .equalsIgnoreCase(columnName))
                .findFirst();
        if (findFirst.isPresent()) {
            return findFirst.get()
                            .getValue();
        }

        // An absent column throws IllegalStateException naming both the column and the table,
        // instead of returning null.
        throw new IllegalStateException("Column " + columnName + " is not present in " + this.getTableName());
    }
}

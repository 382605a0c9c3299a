/*
 * Abstract base for entities whose configuration columns are found by name in the mapped property
 * list rather than held in fields. It defines the CONF_ column names. Three getters search
 * getMappedProperties for a column equal to CONF_COLOR, CONF_SORT or CONF_ICON, ignoring case, and
 * cast the match to MappedStringProperty.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.run;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

public abstract class DynamicData extends MappedEntity<MappedLongPrimaryKey> {

    // --------------- CONF_ stuff ---------------
    public final static String CONF_                                 = "CONF_";
    /**
     * RunAction orders its view by this column.
     */
    public final static String CONF_SORT                             = "CONF_SORT";
    public final static String CONF_COLOR                            = "CONF_COLOR";
    public final static String CONF_ICON                             = "CONF_ICON";

    // Getters / Setters
    public MappedStringProperty getConfColor() {
        // The first column equal to CONF_COLOR, ignoring case, wins, so conf_color matches as
        // well. With no such column, Optional.get throws NoSuchElementException; a match that is
        // not a string property throws ClassCastException on the cast.
        return (MappedStringProperty) getMappedProperties().stream()
                                                           .filter(mp -> mp.getColumnName()
                                                                           .equalsIgnoreCase(CONF_COLOR))
                                                           .findFirst()
                                                           .get();
    }

    public MappedStringProperty getConfSort() {
        // Same lookup as getConfColor, applied to CONF_SORT.
        return (MappedStringProperty) getMappedProperties().stream()
                                                           .filter(mp -> mp.getColumnName()
                                                                           .equalsIgnoreCase(CONF_SORT))
                                                           .findFirst()
                                                           .get();
    }

    public MappedStringProperty getConfigIcon() {
        // Same lookup as getConfColor, applied to CONF_ICON.
        return (MappedStringProperty) getMappedProperties().stream()
                                                           .filter(mp -> mp.getColumnName()
                                                                           .equalsIgnoreCase(CONF_ICON))
                                                           .findFirst()
                                                           .get();
    }
    // --------------- END CONF_ stuff ---------------
}

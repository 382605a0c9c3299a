/*
 * Composite key of ModuleTrigger, made of the MODULE and TRIGGER_NAME columns. Both are supplied
 * by the caller rather than generated and start from MappedStringProperty.NULL.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger;

import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

public class ModuleTriggerPK extends MappedPrimaryKey {
    
    private MappedStringProperty module;
    private MappedStringProperty triggerName;
    
    @Override
    protected MappedPrimaryKey mapPrimaryKey() {
        return MappedPrimaryKey.create()
                .mapColumnNotGenerated(module = new MappedStringProperty("MODULE", MappedStringProperty.NULL))
                .mapColumnNotGenerated(triggerName = new MappedStringProperty("TRIGGER_NAME", MappedStringProperty.NULL));
    }
    
    /**
     * Returns the mapped property field itself, so setting its value changes the key.
     * ModuleTrigger's constructor relies on this.
     */
    public MappedStringProperty getModule() {
        return module;
    }
    
    public MappedStringProperty getTriggerName() {
        return triggerName;
    }
    
}

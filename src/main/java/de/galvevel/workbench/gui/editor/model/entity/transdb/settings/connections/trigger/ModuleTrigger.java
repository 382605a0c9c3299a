/*
 * Entity for one row of the module trigger table: a key of module and trigger name, plus a
 * TRIGGER_LEVEL column.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

/**
 * Maps table content
 */
public class ModuleTrigger extends MappedEntity<ModuleTriggerPK> {
    
    private MappedStringProperty triggerLevel;
    
    
    /**
     * triggerLevel and the key properties are created only in mapTable, so this constructor relies
     * on that mapping having already run when its body starts. Each key part is set both through
     * the key's not-generated setter and directly on the property.
     */
    public ModuleTrigger(final String module, final String triggerName, final String triggerLevel) {
        MappedStringProperty moduleMappedProperty = getMappedPK().getModule();
        getMappedPK().setValueOfNotGeneratedMappedPkProperty(moduleMappedProperty, module);
        getMappedPK().getModule().setValue(module);
        MappedStringProperty triggerNameMappedProperty = getMappedPK().getTriggerName();
        getMappedPK().setValueOfNotGeneratedMappedPkProperty(triggerNameMappedProperty, triggerName);
        getMappedPK().getTriggerName().setValue(triggerName);
        this.triggerLevel.setValue(triggerLevel);
    }
    
    public ModuleTrigger() {
    }
    
    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        return mapTable("VV_DATASQILL_MODULE_TRIGGER", new ModuleTriggerPK())
                .mapColumn(triggerLevel = new MappedStringProperty("TRIGGER_LEVEL"));
    }
}

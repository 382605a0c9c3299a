/*
 * Maps rows of VV_SQTS_MODULE, with a module name, a description and an action data type, keyed by
 * ModulePK. ModuleDAO loads every row for the dialog's module list.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

public class Module extends MappedEntity<ModulePK> implements Comparable<Module> {
    private MappedStringProperty module;
    private MappedStringProperty description;
    private MappedStringProperty dataType;

    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        return MappedEntity.mapTable("VV_SQTS_MODULE", new ModulePK())
            .mapColumn(module = new MappedStringProperty("MODULE"))
            .mapColumn(description = new MappedStringProperty("DESCRIPTION"))
            .mapColumn(dataType = new MappedStringProperty("MODULE_ACTION_DATA_TYPE"));
    }

    public String getModule() {
        return module.getValue();
    }

    public void setModule(String module) {
        this.module.setValue(module);
    }

    public String getDescription() {
        return description.getValue();
    }

    public void setDescription(String description) {
        this.description.setValue(description);
    }

    public String getDataType() {
        return dataType.getValue();
    }

    public void setDataType(String dataType) {
        this.dataType.setValue(dataType);
    }

    /**
     * Sorts by the key's module name, not the MODULE column field, ignoring case. Example: "alpha"
     * sorts before "Beta", while a case-sensitive compare would put "Beta" first.
     */
    @Override
    public int compareTo(Module other) {
        return getMappedPK().getModuleName().compareToIgnoreCase(other.getMappedPK().getModuleName());
    }
}

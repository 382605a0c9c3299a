/*
 * Maps a primary key of one string column, MODULE_NAME, mapped as not generated, and exposes its
 * value.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity;

import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

/**
 * ORM mapped primary key of VV_SQTS_MODULE (column MODULE_NAME).
 */
public class ModulePK extends MappedPrimaryKey {

    private MappedStringProperty moduleName;

    @Override
    protected MappedPrimaryKey mapPrimaryKey() {
        // The field is assigned inside this call, so getModuleName works only after mapPrimaryKey
        // has run.
        return MappedPrimaryKey.create()
                .mapColumnNotGenerated(moduleName = new MappedStringProperty("MODULE_NAME", MappedStringProperty.NULL));
    }

    public String getModuleName() {
        return moduleName.getValue();
    }
}

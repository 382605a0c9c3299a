/*
 * Loads VV_SQTS_MODULE rows through the inherited DAO methods, using a plain Module as its
 * template.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity;

import de.galvevel.workbench.db.orm.MappedEntityDAO;

import org.springframework.stereotype.Component;

@Component
public class ModuleDAO extends MappedEntityDAO<Module> {
    @Override
    protected Module newEntity() {
        return new Module();
    }
}

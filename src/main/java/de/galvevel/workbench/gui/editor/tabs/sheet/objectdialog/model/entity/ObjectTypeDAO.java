/*
 * Supplies new ObjectType instances to the generic MappedEntityDAO and adds no queries or caching
 * of its own.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.entity;

import de.galvevel.workbench.db.orm.MappedEntityDAO;

import org.springframework.stereotype.Component;

/**
 * DAO for object types.
 *
 */
@Component
public class ObjectTypeDAO extends MappedEntityDAO<ObjectType> {
    @Override
    protected ObjectType newEntity() {
        return new ObjectType();
    }
}

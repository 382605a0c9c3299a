/*
 * Spring-managed DAO for ExtDatabaseType rows; the inherited MappedEntityDAO operations use
 * newEntity to obtain an empty entity to fill.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections;

import de.galvevel.workbench.db.orm.MappedEntityDAO;

import org.springframework.stereotype.Component;

@Component
public class ExtDatabaseTypeDAO extends MappedEntityDAO<ExtDatabaseType> {

    @Override
    protected ExtDatabaseType newEntity() {
        return new ExtDatabaseType();
    }

}

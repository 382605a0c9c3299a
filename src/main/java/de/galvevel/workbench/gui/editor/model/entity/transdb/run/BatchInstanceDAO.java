/*
 * DAO for batch instances; its only addition to MappedEntityDAO is building fresh BatchInstance
 * objects through the default constructor.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.run;

import de.galvevel.workbench.db.orm.MappedEntityDAO;

public class BatchInstanceDAO extends MappedEntityDAO<BatchInstance> {

    @Override
    protected BatchInstance newEntity() {
        return new BatchInstance();
    }
}

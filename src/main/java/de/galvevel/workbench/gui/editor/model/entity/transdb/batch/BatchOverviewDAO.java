package de.galvevel.workbench.gui.editor.model.entity.transdb.batch;

import de.galvevel.workbench.db.orm.MappedEntityDAO;

import org.springframework.stereotype.Component;

/**
 * <p>
 * MappedEntityDAO for the batch overview DAO.
 * </p>
 *
 */
@Component
public class BatchOverviewDAO extends MappedEntityDAO<BatchOverview> {

    @Override
    protected BatchOverview newEntity() {
        // This creates a blank entity whose name starts as "Batch Overview" until loaded values
        // replace it.
        return new BatchOverview();
    }
}
